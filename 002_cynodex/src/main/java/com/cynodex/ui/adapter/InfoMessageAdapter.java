/*
 * Lists info messages in a RecyclerView. Each row has a status icon chosen from the category, the
 * message text, a line holding the LID at the start and the date at the end, and a BE name line. A
 * tap stores the message in the shared Context and opens the details activity. A long press offers
 * a Delete action that removes the message through the data manager and then drops its row. The
 * activity is static so the ViewHolder constructor and the static click helper can reach it, while
 * the message list belongs to each instance.
 */
package com.cynodex.ui.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.cynodex.core.FrameworkManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.logger.Logger;
import com.cynodex.model.InfoMessage;
import com.cynodex.ui.InfoMessageDetailsActivity;
import com.cynodex.ui.UIStyle;
import com.cynodex.ui.resources.IconHelper;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.Context;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.UIConstants;

import java.util.List;

public class InfoMessageAdapter extends RecyclerView.Adapter<InfoMessageAdapter.ViewHolder> {

	/**
	 * Static and overwritten by every constructor call; holders and onClick always use the latest
	 * activity.
	 */
	private static Activity activity = null;
	private List<InfoMessage> errorDataList = null;

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public ImageView statusImage = null;
		public TextView gid = null;
		public TextView messageText = null;
		public TextView date = null;
		public TextView beName = null;
		public LinearLayout mainLayout = null;

		public ViewHolder(View v) {

			super(v);
			
			// The outer row gets 16dp of left padding only; the text column adds its own top,
			// right and bottom padding.
			mainLayout = (LinearLayout) v;
			mainLayout.setPadding(UIStyle.dp16, 0, 0, 0);
			LinearLayout textLayout = new LinearLayout(activity);
			textLayout.setLayoutParams(UIStyle.getLayoutParam());
			textLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
			textLayout.setPadding(0, UIStyle.dp16, UIStyle.dp16, UIStyle.dp20);

			messageText = UIStyle.getListFirstRowTextView(activity);
			beName = UIStyle.getListOtherRowTextView(activity);
			date = UIStyle.getListOtherRowTextView(activity);
			gid = UIStyle.getListOtherRowTextView(activity);

			beName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			date.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			// LID and date share one row
			FrameLayout beAndDateLayout= new FrameLayout(activity);
			beAndDateLayout.setLayoutParams(UIStyle.getLayoutParam());
			// The LID and the date are stacked in one FrameLayout; the date's END gravity
			// right-aligns its text, so both read on a single line.
			beAndDateLayout.addView(gid);
			beAndDateLayout.addView(date);
			
			textLayout.addView(messageText); // first row
			textLayout.addView(beAndDateLayout);
			textLayout.addView(beName);

			LinearLayout iconLayout = new LinearLayout(activity);
			iconLayout.setLayoutParams(new LinearLayout.LayoutParams(UIStyle.dp56, LinearLayout.LayoutParams.MATCH_PARENT));
			iconLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
			iconLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

			statusImage = UIStyle.getHomeIcons(activity);
			// Clears any colour filter so the status icons show in their own colours.
			statusImage.setColorFilter(null);
			iconLayout.addView(statusImage);

			mainLayout.addView(iconLayout);
			mainLayout.addView(textLayout);
		}
	}

	// Provide a suitable constructor (depends on the kind of dataset)
	public InfoMessageAdapter(Activity activity, List<InfoMessage> errorArrayList) {

		InfoMessageAdapter.activity = activity;
		errorDataList = errorArrayList;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public InfoMessageAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

		LinearLayout v = new LinearLayout(activity);
		v.setOrientation(LinearLayout.HORIZONTAL);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
		
		ImageView statusImage = holder.statusImage;
		TextView messageText = holder.messageText;
		TextView beName = holder.beName;
		TextView date = holder.date;
		TextView gid = holder.gid;

		// A null entry skips the field updates, so a recycled holder keeps the previous message's
		// text, though the listeners are still replaced.
		final InfoMessage infoMessage = errorDataList.get(position);

		if (infoMessage != null) {

			String categoryValue = infoMessage.getCategory();
			String messageValue = infoMessage.getMessage();
			Object[] gidValue = null;
			Long dateValue = infoMessage.getTimeStamp();
			String beNameValue = infoMessage.getBeName();
			
			if (categoryValue != null && categoryValue.length() > 0) {
                
                // The check ignores case: "FAILURE" or "failure" gets the error icon, any other
                // non-empty category gets the info icon, and a null or empty one clears the image.
                // The icon is decoded again on every bind.
                if ("FAILURE".equalsIgnoreCase(categoryValue)) {
					
                    statusImage.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("ic_alert_error.png"), ""));
                } else {
                	
                    statusImage.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("ic_alert_info.png"), ""));
                }
            } else {
                statusImage.setImageDrawable(null);
            }

			if (messageValue != null && messageValue.length() > 0) {
				
				messageText.setText(messageValue);
			} else {
				messageText.setText("");
			}

			if (beNameValue != null && beNameValue.length() > 0) {
				
				beName.setText("BE: " + beNameValue);
			} else {
				beName.setText("");
			}

			if (dateValue != null) {
				
				String dateText = FrameworkHelper.getDateString(dateValue);
				// Keeps only the first 10 characters of the formatted date, so getDateString must
				// return at least 10 characters or substring throws.
				dateText = dateText.substring(0, 10);
				date.setText(dateText);
			} else {
				date.setText("");
			}
			// Shows "LID: " plus the value, or blank text when the LID is null or empty.
			gid.setText(Strings.isNullOrEmpty(infoMessage.getBeLid()) ? "" : "LID: " + infoMessage.getBeLid());
		}

		holder.mainLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

					InfoMessageAdapter.onClick(infoMessage);
			}
		});

		holder.messageText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				InfoMessageAdapter.onClick(infoMessage);
			}
		});

		holder.gid.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {

				InfoMessageAdapter.onClick(infoMessage);
			}
		});

		// Returning true consumes the long press, so the row's click listener does not also open
		// the details.
		holder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setTitle("Action");
				String[] actions = new String[] { "Delete" };
				builder.setItems(actions, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {

						FrameworkManager frameworkManager = FrameworkManager.getInstance();
						IDataManager dataManager = frameworkManager.getDataManager();

						try {
							
							if (infoMessage != null) {
																
								dataManager.delete(infoMessage);
							}
						
						} catch (DBException dbException) {
							
							// On a failed delete, the error is logged and the row stays in the
							// list.
							Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "onDeleteInfoMessage", dbException.getMessage());
							return;
						}

						// The index is looked up when Delete is chosen, not taken from the bound
						// position, because earlier removals may have shifted this message.
						int position = errorDataList.indexOf(infoMessage);
						notifyItemRemoved(position);
						errorDataList.remove(position);
					}
				});
				builder.create().show();
				return true;
			}
		});
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {

		// The list given to the constructor must not be null.
		return errorDataList.size();
	}

	/**
	 * Shows an indeterminate wait dialog, then starts a thread that only posts a runnable back to
	 * the UI thread. That runnable stores the message, opens the details activity and dismisses
	 * the dialog.
	 */
	private static void onClick(final InfoMessage infoMessage){
	
		MessageHelper messageHelper = MessageHelper.getInstance();
		final ProgressDialog progressDialog = ProgressDialog.show(activity, "", messageHelper.getValue("MESSAGE_WAIT"), true);
		
		final Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {

						// The message is stored under SELECTED_INFO_MESSAGE_OBJECT before the
						// activity starts, so the details screen can read it from the shared
						// Context.
						Context.getInstance().add(UIConstants.SELECTED_INFO_MESSAGE_OBJECT, infoMessage);
						Intent intent = new Intent(activity, InfoMessageDetailsActivity.class);
						activity.startActivity(intent);
						progressDialog.dismiss();						
					}
				});
			}
		});
		
		t.start();
	}    
}
