/*
 * Shows a portrait start screen offering a choice between demo mode and the regular setup/login
 * flow. If token information is already stored, onCreate skips the choice, goes straight to the
 * regular login and closes itself. The regular path, from onCreate or the setup button, clears the
 * demo-mode flag and listener in LoginParameters, calls AuthenticationService.login with this
 * activity, then finishes. The demo path hands the static appName to LoginParameters and loads
 * demo data on a background thread behind a progress dialog, finishing when that work ends.
 */
package com.cynodex.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynodex.database.DBException;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.login.AuthenticationService;
import com.cynodex.login.LoginParameters;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.TokenHelper;
import com.cynodex.utils.UITheme;

import java.io.InputStream;

public class DemoModeSelectionActivity extends Activity implements OnClickListener{


	/**
	 * Self reference, so that the anonymous Runnable in initializeDemoMode can reach the
	 * activity's application context, and so that login calls have an explicit activity argument.
	 */
	private DemoModeSelectionActivity demoModeSelectionActivity=null;
	private AppCompatButton demoModeButton;
	private AppCompatButton normalModeButton;

	private LinearLayout mainLayout=null;
	private LinearLayout iconMainLayout=null;
	private LinearLayout appNameMainLayout=null;

	private LinearLayout demoButtonsMainLayout=null;
	private LinearLayout normalButtonsMainLayout=null;

	protected static float density=0;
	protected TextView applName=null;

	private MessageHelper messageHelper=MessageHelper.getInstance();

	/**
	 * Cached copy of UIStyle.dp16, used as the padding on every side of the main and button
	 * containers.
	 */
	private int dp16;

	/**
	 * Static, so it must be set through setAppName before the demo button is pressed; if it was
	 * never set, initializeDemoMode passes null on to LoginParameters.
	 */
	private static String appName;

	public static void setAppName(String appName) {
		DemoModeSelectionActivity.appName = appName;
	}

	/**
	 * A quarter of the screen height in pixels, filled in by onCreate before setLayout runs; it
	 * sizes the app-name band.
	 */
	private int deviceHeightQtr=0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		demoModeSelectionActivity=this;

		// A custom theme resource takes precedence over a named theme; if neither is set,
		// applyTheme uses whatever theme UITheme already holds.
		if(LoginParameters.getCustomThemeResource()!=null){
			UITheme.setCustomTheme(LoginParameters.getCustomThemeResource());
		}else{
			if(LoginParameters.getUITheme()!=null) {
				UITheme.setTheme(LoginParameters.getUITheme());
			}
		}
		UITheme.applyTheme(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// Integer division, e.g. a 1920-pixel-high display gives 480 pixels for the title band.
		deviceHeightQtr = dm.heightPixels/4;
		dp16=UIStyle.dp16;
		// The layout is built before the token check, so the selection screen exists even when the
		// token path finishes the activity right away or when that login throws.
		setLayout();
		// With stored token information the user is not asked; the same steps as the setup button
		// in onClick run here.
		if(TokenHelper.isTokenInfoAvailable()){
			try {
				LoginParameters.setDemoModeRequired(false);
				LoginParameters.setDemoModeListener(null);
				AuthenticationService.login(demoModeSelectionActivity);
				finish();
			} catch (ApplicationException e) {
				Logger.log(Logger.LEVEL_ERROR,getClass().getName(),"onClick",e.getMessage());
			} catch (DBException e) {
				Logger.log(Logger.LEVEL_ERROR,getClass().getName(),"onClick",e.getMessage());
			}
		}
	}

	/**
	 * Set Activity Layout View
	 */
	private void setLayout(){
		InputStream is = LoginParameters.getLogo();

		// Logo size in dp converted to pixels, e.g. a density of 2.0 gives 500 by 250 pixels.
		int imgWidth = (int) (250*UIStyle.density);
		int imgHeight = (int) (125*UIStyle.density);

		unvIcon = new ImageView(this);
		unvIcon.setLayoutParams(new LayoutParams(imgWidth,imgHeight));
		// The size set above applies only to a logo read from the stream; with no stream, the
		// ImageView is replaced by the one UIStyle builds, along with its own layout.
		if(is!=null) {
			Drawable cynodexIcon = Drawable.createFromStream(is, "");
			unvIcon.setBackgroundDrawable(cynodexIcon);
		}else {
			unvIcon = UIStyle.getCynodexHomeIconLargeBlue(this);
		}

		demoModeButton=new AppCompatButton(this);
		normalModeButton=new AppCompatButton(this);

		demoModeButton.setLayoutParams(UIStyle.getLayoutParam());
		normalModeButton.setLayoutParams(UIStyle.getLayoutParam());

		demoModeButton.setBackground(UIStyle.getButtonBG());
		normalModeButton.setBackground(UIStyle.getButtonBG());

		demoModeButton.setTextColor(UITheme.getTextColor());
		normalModeButton.setTextColor(UITheme.getTextColor());

		demoModeButton.setOnClickListener(this);
		normalModeButton.setOnClickListener(this);

		demoModeButton.setText(messageHelper.getValue("DEMO_MODE_SELECTION_ACTIVITY_DEMO_MODE"));
		normalModeButton.setText(messageHelper.getValue("DEMO_MODE_SELECTION_ACTIVITY_SETUP"));

		demoModeButton.setTypeface(null,Typeface.BOLD);
		normalModeButton.setTypeface(null,Typeface.BOLD);

		applName = new TextView(this);
		applName.setText(LoginParameters.getAppTitle());
		applName.setTypeface(null,Typeface.BOLD);
		applName.setTextColor(UITheme.getTextColorSecondary());
		applName.setTextSize(30);
		applName.setGravity(Gravity.CENTER);

		appNameMainLayout = new LinearLayout(this);
		// The title band takes full width and exactly deviceHeightQtr pixels of height, whatever
		// the text size.
		appNameMainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT , deviceHeightQtr));
		appNameMainLayout.setOrientation(LinearLayout.VERTICAL);
		appNameMainLayout.setGravity(Gravity.CENTER);
		appNameMainLayout.addView(applName);


		demoButtonsMainLayout = new LinearLayout(this);
		demoButtonsMainLayout.setLayoutParams(UIStyle.getLayoutParam());
		demoButtonsMainLayout.setOrientation(LinearLayout.VERTICAL);
		demoButtonsMainLayout.setPadding(dp16, dp16, dp16, dp16);
		demoButtonsMainLayout.setGravity(Gravity.CENTER);
		demoButtonsMainLayout.addView(demoModeButton);


		normalButtonsMainLayout = new LinearLayout(this);
		normalButtonsMainLayout.setLayoutParams(UIStyle.getLayoutParam());
		normalButtonsMainLayout.setOrientation(LinearLayout.VERTICAL);
		normalButtonsMainLayout.setPadding(dp16, dp16, dp16, dp16);
		normalButtonsMainLayout.setGravity(Gravity.CENTER);
		normalButtonsMainLayout.addView(normalModeButton);


		iconMainLayout = new LinearLayout(this);
		iconMainLayout.setLayoutParams(UIStyle.getLayoutParam());
		iconMainLayout.setOrientation(LinearLayout.VERTICAL);
		iconMainLayout.setGravity(Gravity.CENTER);
		// 56dp bottom padding separates the logo from the buttons below it.
		iconMainLayout.setPadding(0, 0, 0, UIStyle.dp56);
		iconMainLayout.addView(unvIcon);

		mainLayout = new LinearLayout(this);
		mainLayout.setLayoutParams(UIStyle.getLayoutParam());
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(Color.WHITE);
		mainLayout.setPadding(dp16, dp16, dp16, dp16);
		// Vertical order on screen: title band, logo, demo button, setup button.
		mainLayout.addView(appNameMainLayout);
		mainLayout.addView(iconMainLayout);
		mainLayout.addView(demoButtonsMainLayout);
		mainLayout.addView(normalButtonsMainLayout);

		ScrollView scrollView = new ScrollView(this);
		scrollView.setLayoutParams(UIStyle.getLayoutParam());
		scrollView.setBackgroundColor(Color.WHITE);
		scrollView.addView(mainLayout);

		setContentView(scrollView);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onClick(View v) {

		// Only the two buttons register this listener, so any view other than the demo button is
		// treated as the setup button.
		if(v ==demoModeButton){
			initializeDemoMode();
		}else{
			try {
				LoginParameters.setDemoModeRequired(false);
				LoginParameters.setDemoModeListener(null);
				AuthenticationService.login(demoModeSelectionActivity);
				finish();
			} catch (ApplicationException e) {
				Logger.log(Logger.LEVEL_ERROR,getClass().getName(),"onClick",e.getMessage());
			} catch (DBException e) {
				Logger.log(Logger.LEVEL_ERROR,getClass().getName(),"onClick",e.getMessage());
			}
		}

	}

	/**
	 * Logo view, created in setLayout; it is either built from the LoginParameters stream or taken
	 * from UIStyle.
	 */
	private ImageView unvIcon=null;

	private void initializeDemoMode(){
		// Sets the name in LoginParameters before the background load starts, so it is in place
		// when the demo data is loaded.
		LoginParameters.setAppName(appName);
		MessageHelper messageHelper=MessageHelper.getInstance();
		// Indeterminate dialog with an empty title, shown on the UI thread before the worker
		// thread starts.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", messageHelper.getValue("WAIT_MESSAGE"), true);
		// Load the demo data in the background while the progress dialog is shown
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Any exception from the demo login is caught and logged, so the steps after it
				// still run.
				try {
					com.cynodex.login.AuthenticationService.loginWithDemoData(demoModeSelectionActivity.getApplicationContext(), LoginParameters.getDemoData());
				} catch (Exception e) {
					Logger.e("Exception caught while initializing DemoMode: " +e.getMessage());
				}
				// The dialog is dismissed and the activity finished from the worker thread,
				// whether or not the demo data loaded.
				progressDialog.dismiss();
				finish();
			}
		}).start();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


}
