/*
 * Builds a status screen entirely in code, with a scrolling column of two cards under a toolbar:
 * one shows the application's connection state, user id and server URL, the other shows framework
 * properties read from settings. The connection state comes from a ping that testConnection sends
 * on a worker thread; it stores the outcome in the shared connected field, and updateStatus then
 * shows it on the UI thread. The testingConnection flag links these steps: it is set when a ping
 * starts and cleared when a result is shown or the spinner is tapped, and a worker's result is
 * applied only while it is still set. onCreate must call init and setProgressBar before building
 * the cards, because the cards use the pixel padding values and the spinner.
 */
package com.cynodex.ui;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.message.MessageType;
import com.cynodex.sync.out.HTTPConnection;
import com.cynodex.sync.response.HTTPResponse;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.UITheme;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApplicationStatusTabPage extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Kept as a field because updateStatus and onClick change its text and colour, and move it in
	 * and out of statusValueLayout.
	 */
	private TextView statusValue;
	/**
	 * Holds either statusValue or progressBar; each swap calls removeAllViews first, so at most
	 * one of them is shown.
	 */
	private LinearLayout statusValueLayout;
	private ProgressBar progressBar;
	
	/**
	 * Written by the worker thread in testConnection and reset to null once its response code has
	 * been read.
	 */
	private HTTPResponse httpResponse = null;
	/**
	 * Written by the worker thread and read on the UI thread in updateStatus; tapping the spinner
	 * also sets it to false.
	 */
	private boolean connected = false;

	/**
	 * True from the start of a ping until updateStatus runs; the worker's UI callback checks it to
	 * drop results nobody is waiting for.
	 */
	private boolean testingConnection = false;

	/**
	 * Static, so it is shared by all instances; it stays 0 until init reads the display metrics.
	 */
	protected static float density = 0.0f;
	private Toolbar toolbar;

	// Padding values
	private int dp2 = 2;
	/**
	 * These defaults are dp counts; init replaces each with a pixel count, so with density 2.0
	 * dp16 becomes 32.
	 */
	private int dp4 = 4;
	private int dp8 = 8;
	private int dp16 = 16;
	private int dp20 = 20;
	private int dp24 = 24;
	private int dp32 = 32;
	private int dp48 = 48;
	private int dp56 = 56;
	private int dp72 = 72;
	private MessageHelper messageHelper = MessageHelper.getInstance();

	/**
	 * Read in onCreate and left false if that read throws; when true, onClick ignores taps on the
	 * status text and the spinner.
	 */
	private boolean applicationInDemoMode = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before any view is created, so UIStyle helpers and the background
		// colour pick it up.
		UITheme.applyTheme(this);
		// Must run before the cards are built, because their padding and margins use the pixel
		// values set here.
		init();
		// Must run before getAppCard, which may put progressBar into the status row straight away.
		setProgressBar();
		
		toolbar = UIStyle.getToolBar(this);
		
		try{
			// Any failure is swallowed, so demo mode silently stays false.
			applicationInDemoMode = UserSettingsManager.getInstance().getDemoMode();
		}catch (Exception e) {
		}
		setSupportActionBar(toolbar);
		
		// The toolbar's navigation icon goes through the same onBackPressed path as the system
		// back key.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
		
		// One LayoutParams object with dp8 margins is passed to both addView calls below.
		LinearLayout.LayoutParams cardParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		cardParam.setMargins(dp8, dp8, dp8, dp8);
		
		LinearLayout homeLayout = new LinearLayout(this);
		homeLayout.setLayoutParams(UIStyle.getLayoutParam());
		homeLayout.setOrientation(LinearLayout.VERTICAL);
		
		homeLayout.addView(getAppCard(), cardParam);
		CardView propertiesCard = getPropertiesCard();
		// getPropertiesCard returns null when the settings managers cannot be obtained; the screen
		// then shows only the application card.
		if (propertiesCard != null) {
			homeLayout.addView(propertiesCard, cardParam);
		}
		
		ScrollView scrollView = new ScrollView(this);
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		scrollView.setBackgroundColor(UITheme.getBackgroundColor());
		scrollView.addView(homeLayout);
		
		LinearLayout rootLinearLayout = new LinearLayout(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootLinearLayout.setLayoutParams(params);
		rootLinearLayout.setOrientation(LinearLayout.VERTICAL);
		
		// The toolbar sits in the root column above the ScrollView, so it stays in place while the
		// cards scroll.
		rootLinearLayout.addView(toolbar);
		rootLinearLayout.addView(scrollView);
		setContentView(rootLinearLayout);
	}
	
	private void init(){
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		density = displayMetrics.density;

		// The float-to-int cast truncates; with density 1.5, dp2 is 3 and dp16 is 24, and with
		// density 0.75, dp2 is 1.
		dp2 = (int)(density*2);
		dp4 = (int)(density*4);
		dp8 = (int)(density*8);
		dp16 = (int)(density*16);
		dp20 = (int)(density*20);
		dp24 = (int)(density*24);
		dp32 = (int)(density*32);
		dp48 = (int)(density*48);
		dp56 = (int)(density*56);
		dp72 = (int)(density*72);
	}
	
	private CardView getAppCard() {
		TextView applicationHeader = UIStyle.getSectionHeaderTextView(this);
		
		TextView statusLabel = UIStyle.getDetailLabelTextView(this);
		TextView userLabel = UIStyle.getDetailLabelTextView(this);
		TextView urlLabel = UIStyle.getDetailLabelTextView(this);
		
		statusValue = UIStyle.getDetailContentTextView(this);
		TextView userValue = UIStyle.getDetailContentTextView(this);
		TextView urlValue = UIStyle.getDetailContentTextView(this);
		
		// Tapping the status text starts a new ping through onClick, unless demo mode is on.
		statusValue.setOnClickListener(this);	
		
		statusValueLayout = new LinearLayout(this);
		statusValueLayout.addView(statusValue);
		
		applicationHeader.setText("Application");
		statusLabel.setText(messageHelper.getValue("APPLICATION_STATUS_TAB_PAGE_ACTIVITY_IS_APPLICATION_ACTIVE"));
		userLabel.setText(messageHelper.getValue("APPLICATION_STATUS_TAB_PAGE_ACTIVITY_USER"));
		urlLabel.setText(messageHelper.getValue("APPLICATION_STATUS_TAB_PAGE_ACTIVITY_URL"));

		String appId=ApplicationManager.getInstance().getApplicationId();
		// A non-empty application id starts a ping with the spinner in place of the status text; a
		// null or empty id shows a red "Demo" and sends no ping. This check uses the application
		// id, while onClick checks the demo-mode setting.
		if(appId!=null && appId.length()>0){
			testingConnection = true;
			statusValueLayout.removeAllViews();
			statusValueLayout.addView(progressBar);
			testConnection();
		}else{//Demo Mode
			statusValue.setText("Demo");
			statusValue.setTextColor(Color.RED);
			statusValueLayout.removeAllViews();
			statusValueLayout.addView(statusValue);
		}
		
	
		
		// Both values share one try block, so if the user id lookup throws, the URL is not set
		// either; the error is logged and the card is still built.
		try {
			userValue.setText(UserSettingsManager.getInstance().getCynodexUserId());
			urlValue.setText(FrameworkSettingsManager.getInstance().getUrl());
		} catch (Exception exception) {
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(),
					"initialize",
					"Exception caught while setting Text for Server UserId and Server URL, "
							+ exception.getMessage());
		}
		
		
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(UIStyle.getLayoutParam());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp16, dp16, dp16, dp16);
		
		layout.addView(applicationHeader);
		layout.addView(statusLabel);
		layout.addView(statusValueLayout);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(userLabel);
		layout.addView(userValue);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(urlLabel);
		layout.addView(urlValue);
		layout.addView(UIStyle.getDivider(this));
		
		
		CardView cardView = UIStyle.getCardView(this);
		cardView.addView(layout);
		
		return cardView;
	}
	
	private CardView getPropertiesCard() {
		TextView propertiesHeader = UIStyle.getSectionHeaderTextView(this);
		
		TextView serverIdLabel =UIStyle.getDetailLabelTextView(this);
		TextView serverTypeLabel =UIStyle.getDetailLabelTextView(this);
		TextView actIdLabel =UIStyle.getDetailLabelTextView(this);
		TextView deviceIdLabel =UIStyle.getDetailLabelTextView(this);
		TextView deviceNameLabel =UIStyle.getDetailLabelTextView(this);
		TextView deviceTypeLabel =UIStyle.getDetailLabelTextView(this);
		TextView deviceIdentifierLabel =UIStyle.getDetailLabelTextView(this);
		TextView secLevelLabel =UIStyle.getDetailLabelTextView(this);
		TextView companyAliasLabel =UIStyle.getDetailLabelTextView(this);
		TextView csrLevelLabel =UIStyle.getDetailLabelTextView(this);

		FrameworkSettingsManager frameworkSettingsManager = null;
		UserSettingsManager usm = null;
		
		
		TextView serverIdValue =UIStyle.getDetailContentTextView(this);
		TextView serverTypeValue =UIStyle.getDetailContentTextView(this);
		TextView actIdValue =UIStyle.getDetailContentTextView(this);
		TextView deviceIdValue =UIStyle.getDetailContentTextView(this);
		TextView deviceNameValue =UIStyle.getDetailContentTextView(this);
		TextView deviceTypeValue =UIStyle.getDetailContentTextView(this);
		TextView deviceIdentifierValue =UIStyle.getDetailContentTextView(this);
		TextView secLevelValue =UIStyle.getDetailContentTextView(this);
		TextView companyAliasValue =UIStyle.getDetailContentTextView(this);
		TextView csrLevelValue =UIStyle.getDetailContentTextView(this);
		
		//TODO:String resources
		propertiesHeader.setText("Properties");
		serverIdLabel.setText(messageHelper.getValue("PROPERTIES_TAB_PAGE_ACTIVITY_SERVER_ID"));
		serverTypeLabel.setText(messageHelper.getValue("PROPERTIES_TAB_PAGE_ACTIVITY_SERVER_TYPE"));
		actIdLabel.setText(messageHelper.getValue("PROPERTIES_TAB_PAGE_ACTIVITY_ACT_ID"));
		deviceIdLabel.setText(messageHelper.getValue("PROPERTIES_TAB_PAGE_ACTIVITY_FE_USER_ID"));
		deviceNameLabel.setText(messageHelper.getValue("PROPERTIES_TAB_PAGE_ACTIVITY_FE_ID"));
		deviceTypeLabel.setText(messageHelper.getValue("PROPERTIES_TAB_PAGE_ACTIVITY_FE_ID_TYPE"));
		deviceIdentifierLabel.setText(messageHelper.getValue("PROPERTIES_TAB_PAGE_ACTIVITY_FE_ID_IDENTIFIER"));
		secLevelLabel.setText(messageHelper.getValue("PROPERTIES_TAB_PAGE_ACTIVITY_SEC_LEVEL"));
		companyAliasLabel.setText(messageHelper.getValue("PROPERTIES_TAB_PAGE_ACTIVITY_COMPANY_ALIAS"));
		csrLevelLabel.setText(messageHelper.getValue("PROPERTIES_TAB_PAGE_ACTIVITY_CSR_URL"));
		
		// If either manager cannot be obtained, the error is logged and null is returned, so the
		// caller leaves this card out.
		try {
			frameworkSettingsManager = FrameworkManager.getInstance().getFrameworkSettingsManager();
			usm = UserSettingsManager.getInstance();
		} catch (Exception e) {
			Logger.log(Logger.LEVEL_ERROR,this.getClass().getName(),"initializePropertiesTab","Exception: " + e.getMessage());
			return null;
		}
		
		try {
			// All getters run before any text is set, so a DBException from any of them leaves
			// every value view blank; the labels and the card are still shown.
			String serverId = frameworkSettingsManager.getServerId();
			String serverType = frameworkSettingsManager.getServerType();
			String actId = frameworkSettingsManager.getActId();
			String feUserId = frameworkSettingsManager.getFrontEndUserId();
			String feId = frameworkSettingsManager.getFEAdapterName();
			String feIdType = frameworkSettingsManager.getFEAdapterType();
			String feIdIdentifier = frameworkSettingsManager.getFEUserIDIdentifier();
			int secLevel = frameworkSettingsManager.getSecLevel();
			String csrUrl = frameworkSettingsManager.getCsrUrl();
			String companyAlias = frameworkSettingsManager.getCompanyAlias();
			
			
			// Each value view is filled only when its setting is non-null and non-empty; otherwise
			// it stays blank under its label.
			if (serverId != null && serverId.length() > 0) {
				serverIdValue.setText(serverId);
			}
			if (serverType != null && serverType.length() > 0) {
				serverTypeValue.setText(serverType);
			}
			if (actId != null && actId.length() > 0) {
				actIdValue.setText(actId);
			}
			if (feUserId != null && feUserId.length() > 0) {
				deviceIdValue.setText(feUserId);
			}
			if (feId != null && feId.length() > 0) {
				deviceNameValue.setText(feId);
			}

			if (feIdType != null && feIdType.length() > 0) {
				deviceTypeValue.setText(feIdType);
			}
			
			if (feIdIdentifier != null && feIdIdentifier.length() > 0) {
				deviceIdentifierValue.setText(feIdIdentifier);
			}

			
			if (companyAlias != null && companyAlias.length() > 0) {
				companyAliasValue.setText(companyAlias);
			}
			
			// Only the three known security levels get a label; any other number leaves the value
			// blank.
			if (secLevel == FrameworkSettingsManager.SECURITY_LEVEL_SHARED_KEY_WITH_HTTP) {
				secLevelValue.setText("HTTP");
			} else if (secLevel == FrameworkSettingsManager.SECURITY_LEVEL_CLIENT_CERTIFICATE_WITH_HTTPS) {
				secLevelValue.setText("Client Certificate With HTTPS");
			} else if (secLevel == FrameworkSettingsManager.SECURITY_LEVEL_SHARED_KEY_WITH_HTTPS) {
				secLevelValue.setText("HTTPS");
			}
			
			if (csrUrl != null && csrUrl.length() > 0) {
				csrLevelValue.setText(csrUrl);
			}

		} catch (DBException dbe) {
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "setLayout",dbe.getMessage());
		}
		
		// The rows follow one pattern: a label, its value, then a divider.
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(UIStyle.getLayoutParam());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp16, dp16, dp16, dp16);
		
		layout.addView(propertiesHeader);
		layout.addView(serverIdLabel);
		layout.addView(serverIdValue);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(serverTypeLabel);
		layout.addView(serverTypeValue);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(actIdLabel);
		layout.addView(actIdValue);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(deviceIdLabel);
		layout.addView(deviceIdValue);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(deviceNameLabel);
		layout.addView(deviceNameValue);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(deviceTypeLabel);
		layout.addView(deviceTypeValue);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(deviceIdentifierLabel);
		layout.addView(deviceIdentifierValue);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(secLevelLabel);
		layout.addView(secLevelValue);
		layout.addView(UIStyle.getDivider(this));
		layout.addView(companyAliasLabel);
		layout.addView(companyAliasValue);
		layout.addView(UIStyle.getDivider(this));
		
		
		CardView cardView = UIStyle.getCardView(this);
		cardView.addView(layout);
		
		return cardView;
	}

	private void setProgressBar() {
		// The inverse style comes from the platform's progress bar attributes; the bar is
		// indeterminate, so it spins without a progress value.
		progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleInverse);
		progressBar.setIndeterminate(true);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The spinner is clickable, so onClick can treat a tap on it as abandoning the current
		// ping.
		progressBar.setOnClickListener(this);

		// setIndeterminateTintList and setProgressTintList exist only from Lollipop on; older
		// devices keep the style's colour. The green matches the "Connected" text colour in
		// updateStatus.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(0, 128,
					0)));
			progressBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(0, 128,
					0)));
		} 
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// No items are added here, and returning true lets the options menu be shown.
		super.onCreateOptionsMenu(menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The home item leads to the same back handling as the toolbar icon; the method returns
		// false even when it handled the item.
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// finish() is called before the superclass back handling, so the activity closes even if
		// that handling does nothing.
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Test the connection
	 */
	private void testConnection() {
		// The ping runs on a new thread because Android does not allow network calls on the main
		// thread; each call starts a separate thread.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					try {
							httpResponse = getHTTPResponse();
							// Only HTTP 200 counts as connected; any other code, or an
							// ApplicationException or DBException, leaves connected false.
							if (httpResponse.getResponseCode() == 200) {
								connected = true;
							} else {
								connected = false;
							}
							httpResponse = null;
					} catch (ApplicationException e) {
						connected = false;
						Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(),"testConnection", e.getMessage());
					} catch (DBException e) {
						connected = false;
						Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(),"testConnection", e.getMessage());
					}
					// The views are changed through runOnUiThread because only the UI thread may
					// touch them; if the spinner was tapped in the meantime, testingConnection is
					// false and the result is dropped.
					runOnUiThread(new Runnable(){
	
						@Override
						public void run() {
							if (testingConnection) {
								updateStatus();
							}
						}
						
					});
				} catch (Exception e) {
					// Other exceptions, including one from reading the response, are only logged;
					// no UI update is posted, so the spinner stays until it is tapped.
					Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(),"testConnection", e.getMessage());
				}
				
			}
		});
		
		
		t.start();
				
		
	}
	
	/**
	 * Send a Ping to the server
	 */
	private HTTPResponse getHTTPResponse() throws ApplicationException, DBException {
		
		
		// Builds a system-type message document from the server id, application name and
		// application id, and adds a data element whose subtype marks it as a ping.
		FrameworkSettingsManager frameworkSettingsManager = FrameworkSettingsManager.getInstance();
		String serverId = frameworkSettingsManager.getServerId();

		ApplicationManager applicationManager = ApplicationManager.getInstance();
		String applicationId = applicationManager.getApplicationId();
		String applicationName = applicationManager.getApplicationName();

		Document pingDocument = FrameworkHelper.getSenderDocumentRoot(MessageType.MESSAGE_TYPE_SYSTEM,null,serverId,applicationName,applicationId);
		
		Element root=pingDocument.getDocumentElement();
		
		Element dataElement = pingDocument.createElement("data");
		dataElement.setAttribute("subtype", String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_PING));
		root.appendChild(dataElement);		
		// The document is turned into bytes, and new String(xml) below decodes them with the
		// platform default charset before posting.
		byte[] xml = FrameworkHelper.getBytes(pingDocument);
		
		// The ping goes straight to the "ADMIN_SERVICES" target, with the type and subtype also
		// sent as strings; the caller checks only the response code.
		HTTPResponse httpResponse = HTTPConnection.postDirect("ADMIN_SERVICES", String.valueOf(MessageType.MESSAGE_TYPE_SYSTEM), String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_PING),
				null, new String(xml), applicationName, null,null);
		
		return httpResponse;
				
	}
	
	/**
	 * Updates the Status of connection
	 */
	private void updateStatus() {
		// Called on the UI thread, either from the worker's callback or from a tap on the spinner;
		// it reads whatever connected holds at that moment.
		if (connected) {
			statusValue.setText("Connected");
			statusValue.setTextColor(Color.rgb(0, 128, 0));
		} else {
			statusValue.setText("Disconnected");
			statusValue.setTextColor(Color.RED);
		}
		
		// The status text goes back into the row in place of the spinner, and the flag is cleared
		// so that any worker still running has its result ignored.
		statusValueLayout.removeAllViews();
		statusValueLayout.addView(statusValue);
		testingConnection = false;
	}

	@Override
	public void onClick(View v) {
		// A tap on the status text starts a fresh ping with the spinner shown; when demo mode is
		// on, nothing happens.
		if (v == statusValue ) {
			if(!applicationInDemoMode){//Demo Check
				testingConnection = true;
				statusValueLayout.removeAllViews();
				statusValueLayout.addView(progressBar);
				testConnection();
			}
		}
		
		// A tap on the spinner abandons the wait: clearing connected makes updateStatus show
		// "Disconnected", and the worker thread runs on, but its callback finds testingConnection
		// false and skips the update.
		if (v == progressBar ) {
			if(!applicationInDemoMode){//Demo Check
				testingConnection = false;
				connected = false;
				updateStatus();
			}
		}
		
	}
	
}
