/*
 * Shows the stored accounts as cards in a RecyclerView, one per account, with the user name,
 * company and server URL, and an icon at the end of the row. The icon is a done mark on the active
 * account, a delete button on the other accounts, and is hidden in choose mode. The constructor
 * writes static fields (list, activity, mode flag, path manager, card params, the adapter itself).
 * The ViewHolder constructor and the static click and dialog helpers read those fields, so an
 * adapter must be constructed before any holder is made. Tapping the text switches accounts: at
 * once in choose mode, otherwise after a confirmation dialog for a non-active account. The delete
 * dialog deletes the account, removes it from the list and refreshes the adapter.
 */
package com.cynodex.ui.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.TooltipCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodex.database.DBException;
import com.cynodex.exception.ApplicationException;
import com.cynodex.login.AuthenticationService;
import com.cynodex.login.CynodexAccount;
import com.cynodex.ui.UIStyle;
import com.cynodex.ui.resources.IconHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.PathManager;
import com.cynodex.utils.UITheme;

import java.util.List;

public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.ViewHolder> {

	/**
	 * These fields are static and shared by all instances, so each constructor call overwrites
	 * them and every static helper acts on the list and activity of the most recently built
	 * adapter.
	 */
	private static List<CynodexAccount> accountList = null;
	private static Activity activity = null;
	/**
	 * When true, rows hide the end icon and a tap switches accounts at once, with no confirmation
	 * dialog.
	 */
	private static boolean isChooseAccount = false;
	private static PathManager pathManager = null; 
	/**
	 * Kept so the static delete-dialog callback can call notifyDataSetChanged on the live adapter.
	 */
	private static AccountsAdapter accountsAdapter = null;
	/**
	 * Built in the constructor and passed by every ViewHolder when it adds its card, so it is
	 * still null if a holder is built before any adapter exists.
	 */
	private static LinearLayout.LayoutParams cardParam = null;
	
	/**
	 * Both icons are decoded once, when the class loads, and the same Drawable objects are set on
	 * every row's ImageView.
	 */
	static Drawable selectedAccDraw = Drawable.createFromStream(IconHelper.getIcon("ic_action_done.png"), "");
	static Drawable deleteAccDraw = Drawable.createFromStream(IconHelper.getIcon("ic_action_delete.png"), "");
	
	/**
	 * Builds the row tree in code: an outer horizontal layout holding a card, and in the card a
	 * text column beside an icon column.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		public TextView username = null;
		public TextView company = null;
		public TextView serverUrl = null;
		public ImageView selectedAccountImageView = null;
		public LinearLayout textLayout = null;

		public ViewHolder(View v) {

			super(v);
			
			LinearLayout mainLayout = (LinearLayout) v;
			mainLayout.setLayoutParams(UIStyle.getLayoutParam());
			
			// Uses the static activity, so the constructor's assignment must already have run.
			selectedAccountImageView = UIStyle.getHomeIcons(activity);
			selectedAccountImageView.setImageDrawable(selectedAccDraw);
			selectedAccountImageView.setLayoutParams(new ViewGroup.LayoutParams(UIStyle.dp32, UIStyle.dp32));
			
			LinearLayout selectedImageLayout = new LinearLayout(activity);
			selectedImageLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			selectedImageLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Pushes the icon to the far end of the row, vertically centred next to the text
			// column.
			selectedImageLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			selectedImageLayout.addView(selectedAccountImageView);
			
			textLayout = new LinearLayout(activity);
			textLayout.setOrientation(LinearLayout.VERTICAL);
			textLayout.setPadding(UIStyle.dp16, UIStyle.dp16, 0, UIStyle.dp20);
			
			username = UIStyle.getListFirstRowTextView(activity);
			company = UIStyle.getListOtherRowTextView(activity);
			serverUrl = UIStyle.getListOtherRowTextView(activity);
			
			textLayout.addView(username);
			textLayout.addView(company);
			textLayout.addView(serverUrl);

			LinearLayout contentLayout = new LinearLayout(activity);
			contentLayout.setLayoutParams(UIStyle.getLayoutParam());
			contentLayout.setOrientation(LinearLayout.HORIZONTAL);
			contentLayout.addView(textLayout);
			contentLayout.addView(selectedImageLayout);
			
			CardView accountCardView = UIStyle.getCardView(activity);
			accountCardView.addView(contentLayout);
			mainLayout.addView(accountCardView, cardParam);			
		}
	}

	// Provide a suitable constructor (depends on the kind of dataset)
	public AccountsAdapter(Activity activity, List<CynodexAccount> list, boolean isSwitchAccount) {

		accountsAdapter = this;
		AccountsAdapter.activity = activity;
		accountList = list;
		isChooseAccount = isSwitchAccount;
		pathManager = PathManager.getInstance();
		// Width fills the parent and height wraps the card; setMargins takes raw pixels, so the 8
		// is not scaled to dp.
		cardParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		cardParam.setMargins(8, 8, 8, 8);			
	}

	// Create new views (invoked by the layout manager)
	@Override
	public AccountsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LinearLayout v = new LinearLayout(activity);
        v.setOrientation(LinearLayout.HORIZONTAL);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}
	
	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		
		// Holders are recycled, so every text, visibility, icon and listener is set again on each
		// bind, overwriting whatever the previous account left.
		TextView username = holder.username;
		TextView company = holder.company;
		TextView serverUrl = holder.serverUrl;
		ImageView selectedAccountImageView = holder.selectedAccountImageView; 

		username.setLongClickable(false);
		company.setLongClickable(false);
		serverUrl.setLongClickable(false);

		final CynodexAccount cynodexAccount = accountList.get(position);
		String userName = cynodexAccount.getUserName();
		String companyValue = cynodexAccount.getCompany();
		String serverUrlValue = cynodexAccount.getServerUrl();

		// A null or empty value sets GONE rather than INVISIBLE, so the row collapses and the next
		// line moves up.
		if (userName != null && userName.length() > 0) {
			
			username.setText(userName);
			username.setVisibility(View.VISIBLE);
		
		} else {
			
			username.setVisibility(View.GONE);
		}

		if (companyValue != null && companyValue.length() > 0) {
			
			company.setText(companyValue);
			company.setVisibility(View.VISIBLE);
		
		} else {
			
			company.setVisibility(View.GONE);
		}

		if (serverUrlValue != null && serverUrlValue.length() > 0) {
			
			serverUrl.setText(serverUrlValue);
			serverUrl.setVisibility(View.VISIBLE);
			
		} else {
			
			serverUrl.setVisibility(View.GONE);
		}

		// An account counts as active when the active account path contains its account path as a
		// substring; with a null active path, no row counts as active.
		if (!isChooseAccount && pathManager.getActiveAccountPath() != null && pathManager.getActiveAccountPath().contains(cynodexAccount.getAccountPath())){
			
			selectedAccountImageView.setVisibility(View.VISIBLE);
			selectedAccountImageView.setImageDrawable(selectedAccDraw);
			// Clears the delete listener and tooltip that a recycled holder may carry from a
			// non-active row, so tapping the done mark does nothing.
			selectedAccountImageView.setOnClickListener(null);
			TooltipCompat.setTooltipText(selectedAccountImageView, null);
		
		} else if (isChooseAccount) {
			
			selectedAccountImageView.setVisibility(View.GONE);
		
		} else {
			
			// Any account that is not active, outside choose mode, gets the delete icon, a tooltip
			// and a click that opens the delete confirmation.
			selectedAccountImageView.setImageDrawable(deleteAccDraw);
			TooltipCompat.setTooltipText(selectedAccountImageView, "Delete account");
			selectedAccountImageView.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v){
					
					confirmationDialogDeleteAccount(cynodexAccount);
				}
			});
		}
		
		// The same handler is attached to the text column and to each of its three text views, so
		// a tap anywhere on the text reaches it whichever view takes the touch.
		holder.textLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AccountsAdapter.onClick(cynodexAccount);
			}
		});

		holder.username.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AccountsAdapter.onClick(cynodexAccount);
			}
		});

		holder.company.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AccountsAdapter.onClick(cynodexAccount);
			}
		});

		holder.serverUrl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				AccountsAdapter.onClick(cynodexAccount);
			}
		});
	}
	
	/**
	 * In choose mode the activity finishes first and the account is switched directly. Otherwise a
	 * switch dialog is shown only for a non-active account, so tapping the active one does
	 * nothing. Errors are only printed, and the activity may already be finished when they occur.
	 */
	private static void onClick(CynodexAccount cynodexAccount){
	
		try {
			
			if (isChooseAccount) {
			
				activity.finish();
				// The switch gets the application context, not the activity, which finish has just
				// been called on.
				AuthenticationService.switchAccount(FrameworkHelper.getApplicationContext(), cynodexAccount);
				return;
			
			} else if (pathManager.getActiveAccountPath() == null || !pathManager.getActiveAccountPath().contains(cynodexAccount.getAccountPath())) {
				
				confirmationDialogSwitchAccount(cynodexAccount);
			} 
			
		} catch (ApplicationException e) {
			
			e.printStackTrace();
		} catch (DBException e) {
			
			e.printStackTrace();
		}		
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		
		// A null list counts as zero rows.
		if(accountList == null){
			
			return 0;
		}
		return accountList.size();
	}
	
	protected static void confirmationDialogSwitchAccount(final CynodexAccount cynodexAccount) {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		// set dialog message
		alertDialogBuilder.setCancelable(true);
		// The prompt names the account as company and user name joined by a slash.
		alertDialogBuilder.setMessage("Are you sure want to switch to Account: " + cynodexAccount.getCompany() + "/" + cynodexAccount.getUserName());
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int id) {
				
				// On OK the dialog closes, the activity finishes and the framework shuts down
				// before the switch runs with the application context. Switch errors are only
				// printed.
				dialog.dismiss();
				
				activity.finish();
				FrameworkHelper.shutdown();

				try {
					
					AuthenticationService.switchAccount(FrameworkHelper.getApplicationContext(), cynodexAccount);
				
				} catch (DBException e) {
					
					e.printStackTrace();
				
				} catch (ApplicationException e) {
					
					e.printStackTrace();
				}
			}
		});
		
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
				// if this button is clicked, just close
				// the dialog box and do nothing
				dialog.dismiss();
			}
		});
		
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
		
		// getButton is read after show(), because the dialog's buttons exist only once it has been
		// shown; the null checks keep a missing button from stopping the colouring.
		Button buttonOK = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);			
		if (buttonOK != null)
			buttonOK.setTextColor(UITheme.getColorPrimary());
		Button buttonCanel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);			
		if (buttonCanel != null)
			buttonCanel.setTextColor(UITheme.getDividerColor());
	}
	
	private static void confirmationDialogDeleteAccount(final CynodexAccount cynodexAccount){
		
		// Asks again whether the account is active and returns without a dialog if so, so the
		// active account is never offered for deletion.
		if (pathManager.getActiveAccountPath() != null && pathManager.getActiveAccountPath().contains(cynodexAccount.getAccountPath()))
			return;
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		// set dialog message
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setMessage("Are you sure want to delete Account: " + cynodexAccount.getCompany() + "/" + cynodexAccount.getUserName());
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();
				// The account is deleted first, then removed from the shared list by equality,
				// then the whole adapter is redrawn so positions match the shortened list.
				cynodexAccount.deleteAccount();
				accountList.remove(cynodexAccount);
				accountsAdapter.notifyDataSetChanged();
			}
		});

		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// if this button is clicked, just close
				// the dialog box and do nothing
				dialog.dismiss();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
		
		Button buttonOK = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);			
		if (buttonOK != null)
			buttonOK.setTextColor(UITheme.getColorPrimary());
		Button buttonCanel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);			
		if (buttonCanel != null)
			buttonCanel.setTextColor(UITheme.getDividerColor());
	}	
}
