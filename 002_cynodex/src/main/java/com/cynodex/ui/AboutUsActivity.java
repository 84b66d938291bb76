/*
 * Builds an about screen entirely in code, with no layout resource. onCreate reads the screen
 * density in init and creates the icon views in setIcon. It then stacks three cards inside a
 * scroll view under a toolbar: company and contact details, then credit and trademark text, then
 * application and framework version text. The pixel sizes from init and the icon fields from
 * setIcon are shared state that the card builders read, so both must run before any card is built.
 * Tapping the support or sales row opens a mail chooser through sendEmail, and the toolbar
 * navigation or home item finishes the activity.
 */
package com.cynodex.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkVersion;
import com.cynodex.database.DBException;
import com.cynodex.logger.Logger;
import com.cynodex.model.ApplicationVersion;
import com.cynodex.ui.resources.IconHelper;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.UITheme;

public class AboutUsActivity extends AppCompatActivity implements OnClickListener {

	/**
	 * Pixels per density-independent pixel, read from the default display in init; it is static,
	 * so every instance shares the last value written.
	 */
	protected static float density			= 0;
	/**
	 * Pixel sizes named by their dp value; the starting numbers hold only until init scales each
	 * by density, e.g. at density 2.0 dp16 becomes 32, and at 1.5 dp2 becomes 3 after the int cast
	 * truncates 3.0.
	 */
	private int dp2						= 2;
	private int dp4						= 4;
	private int dp8						= 8;
	private int dp16					= 16;
	private int dp20					= 20;
	private int dp24					= 24;
	private int dp32					= 32;
	private int dp48					= 48;
	private int dp56					= 56;
	private int dp72					= 72;

	/**
	 * Icon views created in setIcon and placed into rows by getFirstCardView, which needs them
	 * already non-null.
	 */
	private ImageView supportEmailIcon;
	private ImageView salesEmailIcon;
	private ImageView companyIcon;

	/**
	 * Singleton that maps the ABOUT_US_ACTIVITY_* keys to the label and value text shown on the
	 * cards.
	 */
	private MessageHelper messageHelper = MessageHelper.getInstance();
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// A window feature must be requested before any content is set, so this call comes ahead
		// of super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
		super.onCreate(savedInstanceState);
		UITheme.applyTheme(this);

		// init must run first because every card reads the dp fields it fills, and setIcon must
		// run before getFirstCardView adds its icon views.
		init();
		setIcon();

		// The toolbar is placed into the root layout below and also set as the support action bar,
		// so the menu callbacks of this activity apply to it.
		Toolbar toolbar = UIStyle.getToolBar(this);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

		// One params object is shared by all three cards, giving each an 8dp margin on every side
		// (16 px at density 2.0).
		LinearLayout.LayoutParams cardParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		cardParam.setMargins(dp8, dp8, dp8, dp8);

		LinearLayout homeLayout = new LinearLayout(this);
		homeLayout.setLayoutParams(UIStyle.getLayoutParam());
		homeLayout.setOrientation(LinearLayout.VERTICAL);

		homeLayout.addView(getFirstCardView(), cardParam);
		homeLayout.addView(getSecondCardView(), cardParam);
		homeLayout.addView(getThirdCardView(), cardParam);

		// A ScrollView takes a single direct child, so the three cards are stacked in homeLayout
		// first and only that layout is added.
		ScrollView scrollView = new ScrollView(this);
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		scrollView.setBackgroundColor(UITheme.getBackgroundColor());
		scrollView.addView(homeLayout);

		// The root puts the toolbar above the scroll view, so the toolbar stays fixed while the
		// cards scroll beneath it.
		LinearLayout rootLinearLayout = new LinearLayout(this);
		ViewGroup.LayoutParams params 	= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		rootLinearLayout.setLayoutParams(params);
		rootLinearLayout.setOrientation(LinearLayout.VERTICAL);
		rootLinearLayout.addView(toolbar);
		rootLinearLayout.addView(scrollView);

		setContentView(rootLinearLayout);

	}

	/**
	 * Clicks are handled by listeners attached to individual views, so this activity-level
	 * callback has no work.
	 */
	@Override
	public void onClick(View v) {}

	/**
	 * Converts the dp constants to pixels from the display's density so the paddings and margins
	 * keep the same physical size on every screen.
	 */
	private void init(){

		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		density = displayMetrics.density;
		
		dp2 = (int) (2 * density);
		dp4 = (int) (4 * density);
		dp8 = (int) (8 * density);
		dp16 = (int) (16 * density);
		dp20 = (int) (20 * density);
		dp24 = (int) (24 * density);
		dp32 = (int) (32 * density);
		dp48 = (int) (48 * density);
		dp56 = (int) (56 * density);
		dp72 = (int) (72 * density);

	}

	/**
	 * Both email icons get the same image, each decoded from its own IconHelper.getIcon call;
	 * companyIcon is given no drawable here.
	 */
	public void setIcon(){

		supportEmailIcon = UIStyle.getHomeIcons(this);
		salesEmailIcon = UIStyle.getHomeIcons(this);
		companyIcon = UIStyle.getCynodexHomeIconSmall(this);

		supportEmailIcon.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("ic_email.png"), ""));
		salesEmailIcon.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("ic_email.png"), ""));

	}

	private CardView getFirstCardView(){

		LinearLayout iconMainLayout = new LinearLayout(this);
		iconMainLayout.setLayoutParams(UIStyle.getLayoutParam());
		iconMainLayout.setGravity(Gravity.CENTER);
		iconMainLayout.addView(companyIcon);

		TextView appNameLabel       = UIStyle.getDetailLabelTextView(this);
		TextView companyLabel       = UIStyle.getDetailLabelTextView(this);
		TextView websiteURLLabel    = UIStyle.getDetailLabelTextView(this);
		TextView copyrightLabel     = UIStyle.getDetailLabelTextView(this);
        TextView supportLabel       = UIStyle.getDetailLabelTextView(this);
        TextView salesLabel         = UIStyle.getDetailLabelTextView(this);

		appNameLabel.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_APP_NAME_LABEL));
		companyLabel.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_COMPANY_LABEL));
		websiteURLLabel.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_WEBSITE_LABEL));
		copyrightLabel.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_COPYRIGHT_LABEL));
        supportLabel.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_SUPPORT_LABEL));
        salesLabel.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_SALES_LABEL));
				
		final TextView appName      = UIStyle.getDetailContentTextView(this);
		TextView company            = UIStyle.getDetailContentTextView(this);
		TextView websiteURL         = UIStyle.getDetailContentTextView(this);
		TextView copyright          = UIStyle.getDetailContentTextView(this);
        final TextView support      = UIStyle.getDetailContentTextView(this);
        final TextView sales        = UIStyle.getDetailContentTextView(this);

		// Stays null when the metadata lookup throws DBException; the error is logged and the
		// screen still builds.
		String applicationName = null;
		try {
			applicationName = ApplicationManager.getInstance().getApplicationMeta().getDescription();
		} catch (DBException e) {
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "setLayout", "Exception caught while setting Layout for AboutUsActivity, " + e.getMessage());
		}

        // Covers both the failed lookup and a null description, showing empty text instead.
        if (applicationName != null) {
            appName.setText(applicationName);
        } else {
            appName.setText("");
        }
		company.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_COMPANY));
		websiteURL.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_WEBSITE));
		copyright.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_COPYRIGHT));
		support.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_SUPPORT));
		sales.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_SALES));

		// Linkify turns any web URL in the website text into a clickable span that opens it, drawn
		// in blue.
		websiteURL.setLinkTextColor(Color.BLUE);
		Linkify.addLinks(websiteURL, Linkify.WEB_URLS);
		
		// The addresses are read back from the displayed text into final strings so the row
		// listeners mail exactly what the user sees.
		final String supportEmail = support.getText().toString();
		final String salesEmail = sales.getText().toString();

		LinearLayout supportEmailIconLayout = new LinearLayout(this);
		supportEmailIconLayout.setLayoutParams(UIStyle.getLayoutParam());
        // Pushes each email icon to the right edge of its row, vertically centred next to the
        // address.
        supportEmailIconLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		supportEmailIconLayout.addView(supportEmailIcon);

		LinearLayout salesEmailIconLayout = new LinearLayout(this);
		salesEmailIconLayout.setLayoutParams(UIStyle.getLayoutParam());
        salesEmailIconLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		salesEmailIconLayout.addView(salesEmailIcon);

		LinearLayout supportEmailLayout = new LinearLayout(this);
		supportEmailLayout.setOrientation(LinearLayout.HORIZONTAL);
		supportEmailLayout.addView(support);
		supportEmailLayout.addView(supportEmailIconLayout);
		// The listener is on the whole row, so tapping the address or the icon both start the mail
		// chooser.
		supportEmailLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEmail(supportEmail, "", "");
			}
		});

		LinearLayout salesEmailLayout = new LinearLayout(this);
		salesEmailLayout.setOrientation(LinearLayout.HORIZONTAL);
		salesEmailLayout.addView(sales);
        salesEmailLayout.addView(salesEmailIconLayout);
		salesEmailLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEmail(salesEmail, "", "");
			}
		});
        
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp16, dp16, dp16, dp16);

        layout.addView(iconMainLayout);
		layout.addView(appNameLabel);
		layout.addView(appName);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(companyLabel);
		layout.addView(company);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(websiteURLLabel);
		layout.addView(websiteURL);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(copyrightLabel);
		layout.addView(copyright);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(supportLabel);
		layout.addView(supportEmailLayout);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(salesLabel);
		layout.addView(salesEmailLayout);
        layout.addView(UIStyle.getDivider(this));

		CardView cardView = UIStyle.getCardView(this);
		cardView.addView(layout);

		return cardView;
	}

	/**
	 * Builds the second card with the credit and trademark label and value pairs, each followed by
	 * a divider.
	 */
	private CardView getSecondCardView(){

		TextView creditLabel        = UIStyle.getDetailLabelTextView(this);
		TextView tradeMarkLabel     = UIStyle.getDetailLabelTextView(this);

		creditLabel.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_CREDIT_LABEL));
		tradeMarkLabel.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_TRADEMARK_LABEL));

		TextView credit         = UIStyle.getDetailContentTextView(this);
		TextView tradeMark      = UIStyle.getDetailContentTextView(this);

		credit.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_CREDIT));
		tradeMark.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_TRADEMARK));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp16, dp16, dp16, dp16);
		layout.addView(creditLabel);
		layout.addView(credit);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(tradeMarkLabel);
		layout.addView(tradeMark);
		layout.addView(UIStyle.getDivider(this));

		CardView cardView = UIStyle.getCardView(this);
		cardView.addView(layout);

		return cardView;
	}

	/**
	 * Builds the third card with version text for the application and for the framework.
	 */
	private CardView getThirdCardView(){

		TextView applicationSVNBuildVersionLabel = UIStyle.getDetailLabelTextView(this);
		TextView frameworkSVNBuildVersionLabel = UIStyle.getDetailLabelTextView(this);

		applicationSVNBuildVersionLabel.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_APPLICATION_LABEL));
		frameworkSVNBuildVersionLabel.setText(messageHelper.getValue(messageHelper.ABOUT_US_ACTIVITY_CYNODEX_FRAMEWORK_LABEL));

		TextView frameworkSVNBuildVersion = UIStyle.getDetailContentTextView(this);
		TextView applicationSVNBuildVersion = UIStyle.getDetailContentTextView(this);

		String frameworkVersion = FrameworkVersion.getFrameworkVersion();
		String frameworkBuildVersion = FrameworkVersion.getFrameworkBuildNumber();
		
		// Three framework values on separate lines, e.g. "Version: x", "Build No: y" and "SVN: z".
		frameworkSVNBuildVersion.setText("Version: " + frameworkVersion  + "\n" + "Build No: " + frameworkBuildVersion + "\nSVN: " + FrameworkVersion.getFrameworkSVNText());

		String applicationBuildVersion = "";
		String applicationVersion = "";
		
		// ApplicationVersion's value wins when non-null and non-empty; an empty or null one falls
		// back to FrameworkVersion.getApplicationVersion.
		String applicationVersionFromApp = ApplicationVersion.getAPPLICATION_VERSION();
		
		if(!Strings.isNullOrEmpty(applicationVersionFromApp)) {
			applicationVersion = applicationVersionFromApp;
		} else {
			applicationVersion = FrameworkVersion.getApplicationVersion();
		}
		
		String appMetaVersion = FrameworkVersion.getApplicationMetaVersion();
		
		String appBuildVersion = ApplicationVersion.getBUILD_NUMBER();
		
		// A null or empty build number leaves applicationBuildVersion as "", so the line reads
		// "Build No: " with nothing after it.
		if(!Strings.isNullOrEmpty(appBuildVersion)) {
			applicationBuildVersion = appBuildVersion;
		}
		applicationSVNBuildVersion.setText("Version: " + applicationVersion  + "\n" + "Build No: " + applicationBuildVersion +"\n" + "Data Model: " + appMetaVersion);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp16, dp16, dp16, dp16);
		layout.addView(applicationSVNBuildVersionLabel);
		layout.addView(applicationSVNBuildVersion);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(frameworkSVNBuildVersionLabel);
		layout.addView(frameworkSVNBuildVersion);
		layout.addView(UIStyle.getDivider(this));
		
		CardView cardView = UIStyle.getCardView(this);
		cardView.addView(layout);

		return cardView;
	}

    /**
     * Sends the address both as a mailto URI and in EXTRA_EMAIL, with the given subject and body,
     * and wraps the intent in a chooser so the user picks the mail app; both callers pass an empty
     * subject and body.
     */
    private void sendEmail(String emailId, String subject, String msg) {
        Intent send = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:" + emailId));
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, msg);
        send.putExtra(Intent.EXTRA_EMAIL, new String[] { emailId });
        send.setType("text/plain");
        startActivity(Intent.createChooser(send, "SendMail.."));
    }

	/**
	 * Opens the given URL string with an ACTION_VIEW intent.
	 */
	private void browseURI(String url){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Returning true lets the menu show; this screen adds no items of its own.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * android.R.id.home is the toolbar's up button; the method returns false in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			this.onBackPressed();
		}
		return false;
	}

	/**
	 * finish closes this screen before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
}
