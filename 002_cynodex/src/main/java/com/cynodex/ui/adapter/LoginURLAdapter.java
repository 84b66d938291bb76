/*
 * An ArrayAdapter over InitialURL entries that builds each row in code: the description above the
 * address, and a checkbox at the row's end. The checkbox is shown, checked, only on the entry
 * whose address matches, ignoring case, the "SELECTED_URL" value in the application's own Context
 * singleton. On other entries it is hidden.
 */
package com.cynodex.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodex.model.InitialURL;
import com.cynodex.ui.UIStyle;
import com.cynodex.utils.UITheme;

import java.util.Vector;

@SuppressLint("NewApi")
public class LoginURLAdapter extends ArrayAdapter<InitialURL> {

	/**
	 * Overwritten on every getView call, so these fields hold only the row built most recently.
	 */
	private InitialURL				initialURL 		= null;
	private TextView				description		= null;
	private TextView				url				= null;
	private AppCompatCheckBox		checkBox		= null;
	private Context 				context			= null;
	
	public LoginURLAdapter(Context context, Vector<InitialURL> listOfURLs) {
		
		super(context, 0, listOfURLs);
		this.context = context;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View activityView = convertView;
		initialURL = getItem(position);
		
		LinearLayout mainLayout = new LinearLayout(getContext());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		mainLayout.setLayoutParams(params);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		// On Honeycomb and later, the theme's activated background indicator is resolved and set
		// as the row background, so the row can be highlighted when activated.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			
			int[] attrs = new int[] { android.R.attr.activatedBackgroundIndicator };
			TypedArray styledAttributes = context.obtainStyledAttributes(attrs);
			// Returns 0 if the theme does not define the attribute; styledAttributes is recycled
			// right after, once the id has been read.
			int resource = styledAttributes.getResourceId(0, 0);
			styledAttributes.recycle();
			mainLayout.setBackground(context.getResources().getDrawable(resource));
		}
		
		description = UIStyle.getListFirstRowTextView(context);
		url = UIStyle.getListOtherRowTextView(context);
		checkBox = new AppCompatCheckBox(context);
		checkBox.setSupportButtonTintList(ColorStateList.valueOf(UITheme.getColorPrimary()));
		description.setTextIsSelectable(false);
		url.setTextIsSelectable(false);
		
		if (initialURL != null) {
			
			String descriptionValue = initialURL.getDescription();
			String urlValue = initialURL.getAddress();
			boolean defaultURL = initialURL.isDefault();
			
			if(descriptionValue != null && descriptionValue.length() > 0) {
				
				description.setText(descriptionValue);
			}
			
			if (urlValue != null && urlValue.length() > 0) {
				
				url.setText(urlValue);
			}
			
			// Sets the box back to checked on every change, so the user cannot uncheck it.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					buttonView.setChecked(true);
				}
			});
			
			// This Context is the application's own key-value store, not android.content.Context;
			// a missing key leaves selectedURL null, so no row matches.
			String selectedURL = (String)com.cynodex.utils.Context.getInstance().get("SELECTED_URL");
			if (urlValue != null && urlValue.equalsIgnoreCase(selectedURL)) {
			    
				checkBox.setChecked(true);
		     	checkBox.setVisibility(View.VISIBLE);
			
			} else {
			    
				checkBox.setVisibility(View.GONE);
			}
		}
		
		LinearLayout itemLayout = new LinearLayout(context);
		itemLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		itemLayout.setOrientation(LinearLayout.VERTICAL);
		itemLayout.addView(description);
		itemLayout.addView(url);
		
		LinearLayout checkBoxLayout = new LinearLayout(context);
		// The checkbox column fills the remaining width with END gravity, pushing the box to the
		// right edge.
		checkBoxLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		checkBoxLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
		checkBoxLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		checkBoxLayout.addView(checkBox);

		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setLayoutParams(UIStyle.getLayoutParam());
		contentLayout.setPadding(0, UIStyle.dp16, 0, 0);
		contentLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout.addView(itemLayout);
		contentLayout.addView(checkBoxLayout);
	    mainLayout.addView(contentLayout);

		return mainLayout;
	}
}
