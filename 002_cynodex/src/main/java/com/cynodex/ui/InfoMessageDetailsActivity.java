/*
 * Shows the date, name, category and text of one InfoMessage, read from the shared Context under
 * SELECTED_INFO_MESSAGE_OBJECT. Each field is a label, value and divider stacked in a card inside
 * a scroll view below a toolbar; empty fields hide all three views. The toolbar's navigation
 * button and the home menu item both route to onBackPressed, which finishes the activity and
 * removes the key from the shared Context. If no message is stored, the activity finishes before
 * any content view is set.
 */
package com.cynodex.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynodex.model.InfoMessage;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.Context;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.UIConstants;
import com.cynodex.utils.UITheme;

public class InfoMessageDetailsActivity extends AppCompatActivity {

	private TextView date = null;
	private TextView beName = null;
	private TextView category = null;
	private TextView message = null;

	private TextView dateDivider = null;
	private TextView beNameDivider = null;
	private TextView categoryDivider = null;
	private TextView messageDivider = null;

	private LinearLayout mainLayout = null;
	private MessageHelper messageHelper=MessageHelper.getInstance();
	private TextView dateLabel;
	private TextView beNameLabel;
	private TextView categoryLabel;
	private TextView messageLabel;
	private Toolbar toolbar;
	private ImageView backIcon;

    @Override
    @SuppressLint("NewApi")
   	public void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
		UITheme.applyTheme(this);
		// The toolbar must exist before setLayout, which adds it at the top of the content view.
		toolbar = UIStyle.getToolBar(this);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

   		setLayout();
   	}

	/**
	 * Set activity Layout view
	 */

	private void setLayout(){
		dateLabel=UIStyle.getDetailLabelTextView(this);
		beNameLabel=UIStyle.getDetailLabelTextView(this);
		categoryLabel=UIStyle.getDetailLabelTextView(this);
		messageLabel=UIStyle.getDetailLabelTextView(this);

		dateLabel.setText(messageHelper.getValue("INFO_MESSAGE_DETAILS_ACTIVITY_DATE"));
		beNameLabel.setText(messageHelper.getValue("INFO_MESSAGE_DETAILS_ACTIVITY_BE_NAME"));
		categoryLabel.setText(messageHelper.getValue("INFO_MESSAGE_DETAILS_ACTIVITY_CATEGORY"));
		messageLabel.setText(messageHelper.getValue("INFO_MESSAGE_DETAILS_ACTIVITY_MESSAGE"));

		date = UIStyle.getDetailContentTextView(this);
		beName = UIStyle.getDetailContentTextView(this);
		category = UIStyle.getDetailContentTextView(this);
		message = UIStyle.getDetailContentTextView(this);

		// Each field gets its own divider so that an empty field can hide its divider together
		// with its label and value.
		dateDivider = UIStyle.getDivider(this);
		beNameDivider = UIStyle.getDivider(this);
		categoryDivider = UIStyle.getDivider(this);
		messageDivider = UIStyle.getDivider(this);

		// The message object is placed under this key in the shared Context before this activity
		// starts; the cast assumes an InfoMessage is stored there.
		InfoMessage infoMessage = (InfoMessage) com.cynodex.utils.Context.getInstance().get(UIConstants.SELECTED_INFO_MESSAGE_OBJECT);
		if (infoMessage == null) {
			// Nothing is shown for a missing message: finish is called and no content view is ever
			// set.
			finish();
			return;
		}
		// Values are filled and empty fields hidden before the views are added, so hidden triples
		// never appear.
		setText(infoMessage);

		mainLayout = new LinearLayout(this);
		mainLayout.setLayoutParams(UIStyle.getLayoutParam());
		mainLayout.setBackgroundColor(Color.WHITE);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(UIStyle.dp16, UIStyle.dp16, UIStyle.dp16, UIStyle.dp16);
		mainLayout.addView(dateLabel);
		mainLayout.addView(date);
		mainLayout.addView(dateDivider);
		mainLayout.addView(beNameLabel);
		mainLayout.addView(beName);
		mainLayout.addView(beNameDivider);
		mainLayout.addView(categoryLabel);
		mainLayout.addView(category);
		mainLayout.addView(categoryDivider);
		mainLayout.addView(messageLabel);
		mainLayout.addView(message);
		mainLayout.addView(messageDivider);

		CardView cardView = UIStyle.getCardView(this);
		cardView.addView(mainLayout);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// An 8dp margin on every side of the card keeps its edges and shadow clear of the screen.
		lp.setMargins(UIStyle.dp8, UIStyle.dp8, UIStyle.dp8, UIStyle.dp8);
		LinearLayout cardLayout=new LinearLayout(this);
		cardLayout.setOrientation(LinearLayout.VERTICAL);
		cardLayout.addView(cardView,lp);

		ScrollView scrollView = new ScrollView(this);
		scrollView.setBackgroundColor(UITheme.getBackgroundColor());
		scrollView.addView(cardLayout);

		LinearLayout layout=new LinearLayout(this);
		layout.setBackgroundColor(UITheme.getBackgroundColor());
		layout.setOrientation(LinearLayout.VERTICAL);
		// The toolbar sits outside the scroll view, so it stays fixed while the card scrolls.
		layout.addView(toolbar);
		layout.addView(scrollView);
		setContentView(layout);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem menu) {
		if (menu.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		// Returns false even after handling home, so the event is not reported as consumed.
		return false;
	}

	@Override
	public void onBackPressed() {
		// After the activity is finished and the default back handling has run, the
		// selected-message entry is removed from the shared Context.
		finish();
		super.onBackPressed();
		com.cynodex.utils.Context.getInstance().remove(UIConstants.SELECTED_INFO_MESSAGE_OBJECT);
	}



	@Override
	public void onResume() {
		// Stores this activity under the same key that setLayout reads the InfoMessage from,
		// replacing that entry while the screen is in front.
		com.cynodex.utils.Context.getInstance().add(UIConstants.SELECTED_INFO_MESSAGE_OBJECT, InfoMessageDetailsActivity.this);
		super.onResume();
	}

	private void setText(InfoMessage infoMessage){
		// The timestamp is a primitive long, so the date row is always shown; only the three
		// string fields can be hidden.
		long timeStamp = infoMessage.getTimeStamp();
		String beNameValue = infoMessage.getBeName();
		String strCategory = infoMessage.getCategory();
		String strMessage = infoMessage.getMessage();

		date.setText(FrameworkHelper.getDateString(timeStamp));

		// Null and zero-length strings are both treated as absent, e.g. a category of "" hides its
		// label, value and divider.
		if (beNameValue!=null && beNameValue.length() > 0) {
			beName.setText(beNameValue);
		} else {
			beNameLabel.setVisibility(View.GONE);
			beName.setVisibility(View.GONE);
			beNameDivider.setVisibility(View.GONE);
		}

		if (strCategory!=null && strCategory.length() > 0) {
			category.setText(strCategory);
		} else {
			categoryLabel.setVisibility(View.GONE);
			category.setVisibility(View.GONE);
			categoryDivider.setVisibility(View.GONE);
		}

		if (strMessage!=null && strMessage.length() > 0) {
			message.setText(strMessage);
		} else {
			messageLabel.setVisibility(View.GONE);
			message.setVisibility(View.GONE);
			messageDivider.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
