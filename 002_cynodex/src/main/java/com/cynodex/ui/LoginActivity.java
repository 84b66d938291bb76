/*
 * Runs the login screen. It fills a form from the static settings in LoginParameters, shows or
 * hides fields for the current login mode and login type, and validates what the user enters. It
 * then copies the input back into LoginParameters and hands authentication to
 * AuthenticationService, either on a worker thread or, for local password checks, directly.
 * Results reach the app through the registered LoginListener and through alert dialogs. Two side
 * flows share the same fields: a URL picker that can also search the local network over mDNS, and
 * a single sign-on round trip through SSOLoginActivity whose token re-enters the normal login
 * path. onCreate must run initViews before the other setup steps, because every later method reads
 * the cached view fields.
 */
package com.cynodex.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.cynodex.core.FrameworkVersion;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.logger.Logger;
import com.cynodex.login.AuthenticationResponse;
import com.cynodex.login.AuthenticationService;
import com.cynodex.login.IAuthenticationResponse;
import com.cynodex.login.LoginListener;
import com.cynodex.login.LoginParameters;
import com.cynodex.login.LoginParameters.LOGIN_MODE;
import com.cynodex.login.LoginParameters.LOGIN_SCREEN_TYPE;
import com.cynodex.login.LoginParameters.LOGIN_TYPE;
import com.cynodex.login.MultipleFrontendUsersResponse;
import com.cynodex.model.ApplicationVersion;
import com.cynodex.model.InitialURL;
import com.cynodex.ui.adapter.LoginURLAdapter;
import com.cynodex.ui.resources.IconHelper;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.Context;
import com.cynodex.utils.UITheme;
import com.cynodex.utils.uiutils.ClearableEditText;
import com.cynodex.utils.uiutils.PasswordEditText;
import com.cynodex.utils.uiutils.ProgressButton;

import java.io.InputStream;
import java.util.Vector;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * The activity is its own click listener. onClick tells its sources apart by comparing the clicked
 * view with the cached fields, so any view registered here must also be one of those fields.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Ids for the context menu that changeLoginType opens. setMenuItems adds them and
	 * onContextItemSelected maps them back to login types, so each value must stay distinct.
	 */
	private static final int MENU_ITEM_CYNODEX_ID_LOGIN = 1;
    private static final int MENU_ITEM_ADS_LOGIN = 2;
    private static final int MENU_ITEM_SAP_LOGIN = 3;

    private static final int MENU_ITEM_EMAIL_LOGIN = 6;
    
    /**
     * These two ids are added only in CYNODEX_ID_LOCAL_AUTH mode. onContextItemSelected reports
     * either of them as handled (true) without changing the login type.
     */
    private static final int MENU_ITEM_FORGOT_PASSWORD = 4;
    private static final int MENU_ITEM_CLEAR_DATA = 5;
    
    private static final int MENU_ITEM_SAML2_LOGIN = 7;

	private ScrollView rootLayout;
	private ImageView appImage;
	private ImageView loginTypeImage = null;
	private TextView loginTypeText = null;
	private TextInputLayout urlLayout;
	private ClearableEditText urlEditText;
	private ImageView urlImageView;
	private TextInputLayout companyLayout;
	private ClearableEditText companyAliasEditText;
	private TextInputLayout usernameLayout;
	private ClearableEditText userIdEditText;
	private TextInputLayout passwordLayout;
	private PasswordEditText passwordEditText;
	private TextInputLayout domainLayout;
	private ClearableEditText domainEditText;
	private ProgressButton loginButton;
	private TextView ssoLogin;
	private TextView changeLoginType;
	private TextView sendLinkToLogin;
	private TextView versionText;

    private String urlInput;
    private String domainInput;
	
	/**
	 * Static handle to the most recently created instance, set in onCreate. handleLogin's
	 * local-auth branch, the worker thread and displayToast reach the activity through it.
	 */
	public static LoginActivity loginActivity;
	
    /**
     * Rebuilt each time a URL list is shown, by loadURLList or getUrlListView.
     */
    private LoginURLAdapter loginURLAdapter;
    /**
     * The URL picker dialog that is currently open. Item-click handlers dismiss it, so it must
     * already be assigned when the user taps a list entry.
     */
    private AlertDialog dialog = null;
    /**
     * Written by background threads (FetchUMPURLs and loadInitialURLList) and read by loadURLList
     * when it builds the picker.
     */
    private Vector<InitialURL> listOfURLs = null;
    /**
     * Used by loadURLList as the fallback list when listOfURLs is empty.
     */
    private static  Vector<InitialURL> clientURLs = null;
    /**
     * Progress dialog for the network search. It is cleared by the cancel button, by loadURLList
     * or by FetchUMPURLs' finally block, whichever runs first; each of them null-checks it.
     */
    private ProgressDialog urlProgressDialog;
    /**
     * Search cancel flag. The cancel button of the search dialog sets it to true and the Search
     * button of the picker resets it to false. FetchUMPURLs checks it before publishing results
     * and again on the UI thread before showing them.
     */
    private static boolean isCancelled = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Keeps the soft keyboard closed when the screen opens. The user must tap a field to bring
		// it up.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		super.onCreate(savedInstanceState);

        // Published before any view exists. Code that reaches the activity through this field
        // during the rest of onCreate sees an activity that is not yet fully set up.
        loginActivity = this;
        
        // The steps run in a fixed order: the theme is applied before the layout is inflated, and
        // initViews must come before setClickListeners, setValues and resetLayout, because all
        // three use the view fields it assigns.
        UITheme.applyTheme(this);

        setContentView(R.layout.activity_login);

        initViews();
        
        setClickListeners();
        
        setValues();
        
        resetLayout();
	}
	
	/**
	 * Caches every view the screen uses. Every other method assumes these fields are set, so this
	 * must run right after setContentView. An id missing from the layout would leave a field null
	 * and fail later.
	 */
	private void initViews() {
		
		rootLayout = (ScrollView) findViewById(R.id.rootLayout);
		appImage = (ImageView) findViewById(R.id.appImage);
		loginTypeImage = (ImageView) findViewById(R.id.loginTypeImage);
		loginTypeText = (TextView) findViewById(R.id.loginTypeText);
		urlLayout = (TextInputLayout) findViewById(R.id.urlLayout);
		urlEditText = (ClearableEditText) findViewById(R.id.urlEditText);
		urlImageView = (ImageView) findViewById(R.id.urlImageView);
		companyLayout = (TextInputLayout) findViewById(R.id.companyLayout);
		companyAliasEditText = (ClearableEditText) findViewById(R.id.companyEditText);
		usernameLayout = (TextInputLayout) findViewById(R.id.usernameLayout);
		userIdEditText = (ClearableEditText) findViewById(R.id.usernameEditText);
		passwordLayout = (TextInputLayout) findViewById(R.id.passwordLayout);
		passwordEditText = (PasswordEditText) findViewById(R.id.passwordEditText);
		domainLayout = (TextInputLayout) findViewById(R.id.domainLayout);
		domainEditText = (ClearableEditText) findViewById(R.id.domainEditText);
		loginButton = (ProgressButton) findViewById(R.id.login);
		ssoLogin = (TextView) findViewById(R.id.ssoLogin);
		changeLoginType = (TextView) findViewById(R.id.changeLoginType);
		sendLinkToLogin = (TextView) findViewById(R.id.sendLinkToLogin);
		versionText = (TextView) findViewById(R.id.versionText);
	}
	
	private void setClickListeners() {
		
		urlImageView.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		ssoLogin.setOnClickListener(this);
		changeLoginType.setOnClickListener(this);
		sendLinkToLogin.setOnClickListener(this);
		
		// Registering the context menu lets onClick's showContextMenu call open
		// onCreateContextMenu for this view.
		registerForContextMenu(changeLoginType);
	}

	/**
	 * Copies the saved LoginParameters into the form. The company hint shows the alias when one
	 * exists, otherwise a localized label. The field text prefers the alias and falls back to the
	 * company. Example: alias empty and company "ACME" gives the localized hint and the text
	 * "ACME"; alias "AC" gives "AC" both as the hint and as the text.
	 */
	private void setValues() {

        MessageHelper messageHelper = MessageHelper.getInstance();

		urlEditText.setText(LoginParameters.getUrl());

        if(!Strings.isNullOrEmpty(LoginParameters.getCompanyAlias())){
            companyLayout.setHint(LoginParameters.getCompanyAlias());
        } else {
            companyLayout.setHint(messageHelper.getValue("LOGIN_ACTIVITY_COMPANY_ALIAS"));
        }
        
        companyAliasEditText.setText(Strings.isNullOrEmpty(LoginParameters.getCompanyAlias()) ? LoginParameters.getCompany() : LoginParameters.getCompanyAlias());
		
		// Prefills credentials for the active type. SAP reuses the ADS user and password getters
		// but not the domain value, only a port hint, because the domain field doubles as a port
		// field for SAP. EMAIL reuses the CYNODEX_ID getters. With no type set, only the title
		// text is filled.
		if(LoginParameters.getCurrentLoginType() != null) {
			
			switch(LoginParameters.getCurrentLoginType()) {
			
			case CYNODEX_ID:
				userIdEditText.setText(LoginParameters.getCynodexUserId());
				passwordEditText.setText(LoginParameters.getCynodexPassword());
				break;
				
			case ADS:
				userIdEditText.setText(LoginParameters.getADSUserId());
				passwordEditText.setText(LoginParameters.getADSPassword());
				domainEditText.setText(LoginParameters.getADSDomain());
				domainEditText.setHint(messageHelper.getValue("LOGIN_ACTIVITY_DOMAIN"));
				break;
				
			case SAP:
                userIdEditText.setText(LoginParameters.getADSUserId());
                passwordEditText.setText(LoginParameters.getADSPassword());
                domainEditText.setHint(messageHelper.getValue("LOGIN_ACTIVITY_PORT"));
                break;
				
			case EMAIL:
				userIdEditText.setText(LoginParameters.getCynodexUserId());
                passwordEditText.setText(LoginParameters.getCynodexPassword());
                break;
				
			default:
				break;
			}
		} else {
            loginTypeText.setText(messageHelper.getValue("LOGIN_ACTIVITY_TITLE"));
        }
		
		// Uses a logo stream supplied by the app when there is one, otherwise the bundled logo.
		InputStream logoIcon = LoginParameters.getLogo();
		if(logoIcon != null) {
			Drawable cynodexIcon = Drawable.createFromStream(logoIcon, "");
			appImage.setImageDrawable(cynodexIcon);
		} else {
			appImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.cynodex_logo_white));
		}

        // setImageTintList exists only from API 21 (Lollipop), so older devices keep the icon's
        // own colors.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            urlImageView.setImageTintList(ColorStateList.valueOf(UITheme.getColorPrimary()));
        }
		
		// The app's own version wins. An empty or null value falls back to the framework version,
		// so "" shows the framework version.
		String applicationVersionFromApp = ApplicationVersion.getAPPLICATION_VERSION();
        String applicationVersion;
        if (!Strings.isNullOrEmpty(applicationVersionFromApp)) {
            applicationVersion = applicationVersionFromApp;
        } else {
            applicationVersion = FrameworkVersion.getApplicationVersion();
        }
        versionText.setText("Version: " + applicationVersion);
        
        // A configured background image replaces the default primary-color background.
        if(LoginParameters.getLoginBackgroundImageResource() != null) {
        	rootLayout.setBackground(Drawable.createFromStream(LoginParameters.getLoginBackgroundImageResource(), ""));
        } else {
        	rootLayout.setBackgroundColor(UITheme.getColorPrimary());
        }
        
        loginButton.setBackground(UIStyle.getButtonBG());
        loginButton.setTextColor(UITheme.getTextColor());
        
	}

	/**
	 * Sets which fields are visible from the current configuration. It can be called again after
	 * the login type changes. ssoLogin and domainLayout are hidden first and then shown again only
	 * by the matching type branch, so nothing from the previous type remains visible.
	 */
	private void resetLayout() {
        MessageHelper messageHelper = MessageHelper.getInstance();
		// The URL picker icon appears only when at least two initial URLs are configured. One URL
		// or none hides it.
		if(LoginParameters.getInitialURLs() == null || LoginParameters.getInitialURLs().size() < 2) {
			urlImageView.setVisibility(View.GONE);
		} else {
			urlImageView.setVisibility(View.VISIBLE);
		}

		if(!LoginParameters.isShowCompanyField()) {
			companyLayout.setVisibility(View.GONE);
		} else {
			companyLayout.setVisibility(View.VISIBLE);
		}
		
		if(LoginParameters.passwordLessLoginAllowed()) {
			sendLinkToLogin.setVisibility(View.VISIBLE);
		} else {
			sendLinkToLogin.setVisibility(View.GONE);
		}
		
		// Switching login type is offered only when more than one type is configured.
		if(LoginParameters.getLoginTypes().length > 1) {
			changeLoginType.setVisibility(View.VISIBLE);
		} else {
			changeLoginType.setVisibility(View.GONE);
		}
		
		ssoLogin.setVisibility(View.GONE);
		domainLayout.setVisibility(View.GONE);
		// Without a current type, the title that setValues wrote stays and no type-specific field
		// is shown.
		if(LoginParameters.getCurrentLoginType() == null)
			return;
		
		switch(LoginParameters.getCurrentLoginType()) {
		case CYNODEX_ID:
			loginTypeText.setText(messageHelper.getValue("LOGIN_ACTIVITY_LOGIN_TYPE_CYNODEX_ID"));
			loginTypeImage.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("cynodex_icon_64.png"), ""));
			break;
			
		case ADS:
			loginTypeText.setText(messageHelper.getValue("LOGIN_ACTIVITY_LOGIN_TYPE_ADS"));
			loginTypeImage.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("ads_login.png"), ""));
			// The domain field holds an ADS domain here and a port for SAP, so its hint is reset
			// every time the type changes.
			domainEditText.setHint(messageHelper.getValue("LOGIN_ACTIVITY_DOMAIN"));
			domainLayout.setVisibility(View.VISIBLE);
			break;
			
		case SAP:
			loginTypeText.setText(messageHelper.getValue("LOGIN_ACTIVITY_LOGIN_TYPE_SAP"));
			loginTypeImage.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("sap_login.png"), ""));
			domainEditText.setHint(messageHelper.getValue("LOGIN_ACTIVITY_PORT"));
			domainLayout.setVisibility(View.VISIBLE);
			break;

		case EMAIL:
			loginTypeText.setText(messageHelper.getValue("LOGIN_ACTIVITY_LOGIN_TYPE_EMAIL"));
			loginTypeImage.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("email_login.png"), ""));
			break;

		case SAML2:
			loginTypeText.setText(messageHelper.getValue("LOGIN_ACTIVITY_LOGIN_TYPE_CYNODEX_ID"));
			loginTypeImage.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("cynodex_icon_64.png"), ""));
			// Single sign-on types show the SSO link and hide the send-link option, even when
			// passwordless login is allowed.
			ssoLogin.setVisibility(View.VISIBLE);
			sendLinkToLogin.setVisibility(View.GONE);
			break;

		case O_AUTH:
			ssoLogin.setVisibility(View.VISIBLE);
			sendLinkToLogin.setVisibility(View.GONE);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Handles clicks from every registered view. The login button and the send-link text share one
	 * path that differs only in the validator used. The SSO link starts the external sign-on flow,
	 * changeLoginType opens the type menu, and the URL icon opens the URL picker.
	 */
	@Override
	public void onClick(View v) {
		
        MessageHelper messageHelper = MessageHelper.getInstance(); 
        
        // The login button's text doubles as its state. While a login runs it shows the localized
        // cancel label, so a click in that state cancels instead of starting another login.
        if(v == loginButton || v == sendLinkToLogin) {
			
		    // Shared with AuthenticationService on every click, before the cancel check, so the
		    // service always works with the current activity and button.
		    AuthenticationService.loginActivity = this;
            AuthenticationService.progressButton = loginButton;
            
            if(messageHelper.getValue("LOGIN_ACTIVITY_CANCEL").equals(loginButton.getText())) {
            	
            	// Cancelling sets the worker's flag so that a response arriving later is
            	// discarded, and interrupts the thread, which also ends a wait inside
            	// getUserPickedId. The runnable reference is kept, so calling cancel on it again
            	// does no harm.
            	if(authenticateAndActivateThread != null) {
            		authenticateAndActivateThread.cancel();
            	}
            	
            	if(thread != null && thread.isAlive()) {
            		thread.interrupt();
            		thread = null;
            	}
            	
            	
            	loginButton.setText(messageHelper.getValue("LOGIN_ACTIVITY_LOGIN"));
            	loginButton.removeDrawable();
            	enableAllFields();
            	
            	return;
            }
		    
			String url = null;
			String companyAlias = null;
			
			// The user id is uppercased before it is trimmed, and the password is trimmed too.
			// Example: " abc " becomes "ABC", and a password typed with surrounding spaces loses
			// them.
			String userId = userIdEditText.getText().toString().toUpperCase();
			String password = passwordEditText.getText().toString();
			String domain = domainEditText.getText().toString();

			if(!userId.isEmpty()) 
				userId = userId.trim();
			if(!password.isEmpty()) 
				password = password.trim();
			if(!domain.isEmpty()) 
				domain = domain.trim();
			
			// Only in AUTH_ACTIVATE mode are the URL and company taken from the screen. In other
			// modes they stay null, and handleLogin loads them from saved settings for local auth.
			// The company is uppercased before the empty check, so a field of only spaces skips
			// the fallback and trims to "". Example: "  " becomes "  ", stays as it is, is trimmed
			// to "", and is then rejected by the validator.
			if(LOGIN_MODE.CYNODEX_ID_AUTH_ACTIVATE == LoginParameters.getLoginMode()) {
				url = urlEditText.getText().toString(); 
				companyAlias = companyAliasEditText.getText().toString().toUpperCase();
				if(Strings.isNullOrEmpty(companyAlias)) {
					companyAlias = LoginParameters.getCompany();
				}
				if(!Strings.isNullOrEmpty(url)) 
					url = url.trim();
				if(!Strings.isNullOrEmpty(companyAlias))
					companyAlias = companyAlias.trim();
			} else if(LOGIN_MODE.CYNODEX_ID_FORGOT_PASSWORD_REAUTH == LoginParameters.getLoginMode()) {
				
				// In this mode the user-id field carries the reset token and the password field
				// carries the new password. Both go straight to handleResetPassword without
				// validation; the token is the uppercased, trimmed text.
				handleResetPassword(userId, password);
				return;
			} 
			
			boolean proceed = false;
			// The send-link path uses a validator that does not require a password. The "SSO" tag
			// is set only by onActivityResult after a sign-on returns, and then only the URL and
			// company are checked, since the JWT replaces the credentials.
			if(v == sendLinkToLogin) {
				proceed = validateForToken(url,userId,domain,companyAlias);
			} else if("SSO".equals(loginButton.getTag())) {
				proceed = validateForSSO(url, companyAlias);
				// Reset the tag so that the next login does not go through SSO again.
				loginButton.setTag(null);
			} else {
				proceed = validate(url,userId,password,domain,companyAlias);
			}
			if(!proceed) 
				return;

            if(url != null) {
                if(!(url.startsWith("http://") || url.startsWith("https://"))) {
                    url = "https://" + url;
                }
            }
            
			handleLogin(url, userId, password, domain, companyAlias);
		}
        
        // Opens the external sign-on screen. It extracts the URL and company the same way as the
        // login path but adds no scheme, stores them in LoginParameters for SSOLoginActivity, and
        // expects the result on request code 100.
        if(v == ssoLogin) {
        	
        	String url = null;
			String companyAlias = null;

      	    if(LOGIN_MODE.CYNODEX_ID_AUTH_ACTIVATE == LoginParameters.getLoginMode()) {
      	    	url = urlEditText.getText().toString(); 
            	companyAlias = companyAliasEditText.getText().toString().toUpperCase();
            	if(Strings.isNullOrEmpty(companyAlias)) {
            		companyAlias = LoginParameters.getCompany();
            	}
				if(!Strings.isNullOrEmpty(url)) 
					url = url.trim();
				if(!Strings.isNullOrEmpty(companyAlias))
					companyAlias = companyAlias.trim();
            }
      	    
            if(!validateForSSO(url,companyAlias)) {
				return;
            }
            
    		LoginParameters.setUrl(url);
    		LoginParameters.setCompany(companyAlias);
    		startActivityForResult(new Intent(this, SSOLoginActivity.class), 100);
		}
		
		if(v == changeLoginType) {
			v.showContextMenu();
		}

		if(v == urlImageView) {
			loadInitialURLList();
		}
	}
	
	/**
	 * Receives the sign-on result for request code 100. Any result other than OK is ignored. The
	 * "data" extra is searched for a marker and the text after it is taken: 7 characters are
	 * skipped, the length of "&error=" and of "&token=". Example: "x&error=denied" shows "denied",
	 * and "a=1&token=abc" stores "abc" as the JWT.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

		if(requestCode == 100) {
			if(resultCode == Activity.RESULT_OK) {
				if(data == null || Strings.isNullOrEmpty(data.getStringExtra("data"))) {
					showInfo(true, "Unable to login. Please try after some time.");
					return;
				}

				String jwtData = data.getStringExtra("data");

				if(jwtData.contains("&error")) {
					// Show error message to user
					String error = jwtData.substring(jwtData.indexOf("&error=") + 7);
					showInfo(true, error);
				} else {
					String token = jwtData.substring(jwtData.indexOf("&token=") + 7);

					// Set JWT from string and login automatically
					LoginParameters.setJwtToken(token);
					// The tag makes the programmatic click run validateForSSO instead of the full
					// credential check. performClick runs onClick synchronously, and onClick
					// clears the tag afterwards.
					loginButton.setTag("SSO");
					loginButton.performClick();
				}
			}
		}
	}

	/**
	 * Stores each field's text under a fixed key. A null Editable is saved as "".
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		savedInstanceState.putString("URL",urlEditText.getText() == null ? "" : urlEditText.getText().toString());
		savedInstanceState.putString("USER_ID",userIdEditText.getText() == null ? "" : userIdEditText.getText().toString());
		savedInstanceState.putString("PASSWORD",passwordEditText.getText() == null ? "" : passwordEditText.getText().toString());
		savedInstanceState.putString("DOMAIN",domainEditText.getText() == null ? "" : domainEditText.getText().toString());
		savedInstanceState.putString("COMPANY_ALIAS",companyAliasEditText.getText() == null ? "" : companyAliasEditText.getText().toString());
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Applies the type chosen in the menu and redraws the visibility with resetLayout. setValues
	 * is not called, so text the user already typed stays in the fields. Unknown ids return false.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

        int selectedItemId = item.getItemId();
        
        switch (selectedItemId) {
        
        case MENU_ITEM_CYNODEX_ID_LOGIN:
        	LoginParameters.setCurrentLoginType(LoginParameters.LOGIN_TYPE.CYNODEX_ID);
        	resetLayout();
            return true;
            
        case MENU_ITEM_ADS_LOGIN:
        	LoginParameters.setCurrentLoginType(LoginParameters.LOGIN_TYPE.ADS);
            resetLayout();
            return true;
            
        case MENU_ITEM_SAP_LOGIN:
            LoginParameters.setCurrentLoginType(LoginParameters.LOGIN_TYPE.SAP);
        	resetLayout();
            return true;
            
        case MENU_ITEM_FORGOT_PASSWORD:
            
        	return true;
        	
        case MENU_ITEM_CLEAR_DATA:
            
        	return true;

		case MENU_ITEM_EMAIL_LOGIN:
			LoginParameters.setCurrentLoginType(LoginParameters.LOGIN_TYPE.EMAIL);
			resetLayout();
			return true;

		case MENU_ITEM_SAML2_LOGIN:
			LoginParameters.setCurrentLoginType(LoginParameters.LOGIN_TYPE.SAML2);
			resetLayout();
			return true;

        default:
            break;
        }
		
		return false;
	}
	
	/**
	 * The menu is rebuilt each time it opens, based on the login mode. Local auth offers two fixed
	 * actions under the options header. Reauth mode adds no items and hides the two links instead.
	 * Every other mode swaps the header and lists the configured login types.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
        super.onCreateContextMenu(menu, v, menuInfo);
        
        MessageHelper messageHelper = MessageHelper.getInstance();

		menu.setHeaderTitle(messageHelper.getValue("LOGIN_ACTIVITY_OPTIONS"));

		LOGIN_MODE loginMode = LoginParameters.getLoginMode();

		switch(loginMode) {

		case CYNODEX_ID_LOCAL_AUTH:
			
			menu.add(0, MENU_ITEM_FORGOT_PASSWORD, 0, messageHelper.getValue("LOGIN_ACTIVITY_FORGOT_PASSWORD"));
			menu.add(0, MENU_ITEM_CLEAR_DATA, 0, messageHelper.getValue("LOGIN_ACTIVITY_CLEAR_DATA"));
			break;

		case CYNODEX_ID_FORGOT_PASSWORD_REAUTH:
			changeLoginType.setVisibility(View.GONE);
			sendLinkToLogin.setVisibility(View.GONE);
			break;
			
		default:

			menu.setHeaderTitle(messageHelper.getValue("LOGIN_ACTIVITY_OPTIONS_LOGIN_TYPES_TITLE"));
			setMenuItems(menu);
			break;
		}
	}
	
    /**
     * Adds one item per configured login type, in configuration order, and only when there are at
     * least two. The current type's item is the only one marked checkable and checked. SAML2
     * reuses the CYNODEX_ID label. Types without a case, such as O_AUTH, get no item.
     */
    private void setMenuItems(ContextMenu menu) {
		
		LoginParameters.LOGIN_TYPE loginTypes[] = LoginParameters.getLoginTypes();
		if(loginTypes != null && loginTypes.length >= 2) {
		    
			LOGIN_TYPE currentloginType = LoginParameters.getCurrentLoginType();
			MessageHelper messageHelper = MessageHelper.getInstance();
			
			for(LOGIN_TYPE loginType : loginTypes) {
			
				switch(loginType) {
				case ADS:
                    MenuItem adsOption = menu.add(0, MENU_ITEM_ADS_LOGIN, 0, messageHelper.getValue("LOGIN_ACTIVITY_LOGIN_TYPE_ADS"));
                    if(currentloginType == LOGIN_TYPE.ADS) {
                        adsOption.setCheckable(true);
                        adsOption.setChecked(true);
                    }
                    break;
					
				case SAP:
                    MenuItem sapOptions = menu.add(0, MENU_ITEM_SAP_LOGIN, 0, messageHelper.getValue("LOGIN_ACTIVITY_LOGIN_TYPE_SAP"));
                    if(currentloginType == LOGIN_TYPE.SAP) {
                        sapOptions.setCheckable(true);
                        sapOptions.setChecked(true);
                    }
                    break;
					
				case CYNODEX_ID:
                    MenuItem cynodexIdOption = menu.add(0, MENU_ITEM_CYNODEX_ID_LOGIN, 0, messageHelper.getValue("LOGIN_ACTIVITY_LOGIN_TYPE_CYNODEX_ID"));
                    if(currentloginType == LOGIN_TYPE.CYNODEX_ID) {
                        cynodexIdOption.setCheckable(true);
                        cynodexIdOption.setChecked(true);
                    }
                    break;

				case EMAIL:
					MenuItem emailOption = menu.add(0, MENU_ITEM_EMAIL_LOGIN, 0, messageHelper.getValue("LOGIN_ACTIVITY_LOGIN_TYPE_EMAIL"));
					if(currentloginType == LOGIN_TYPE.EMAIL) {
						emailOption.setCheckable(true);
						emailOption.setChecked(true);
					}
					break;

				case SAML2:
					MenuItem saml2Option = menu.add(0, MENU_ITEM_SAML2_LOGIN, 0, messageHelper.getValue("LOGIN_ACTIVITY_LOGIN_TYPE_CYNODEX_ID"));
					if(currentloginType == LOGIN_TYPE.SAML2) {
						saml2Option.setCheckable(true);
						saml2Option.setChecked(true);
					}
					break;
					
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Replaced each time handleLogin starts an asynchronous login. The cancel branch of onClick
	 * uses both.
	 */
	private AuthenticateAndActivateThread authenticateAndActivateThread = null;
	private Thread thread = null;
	
	/**
	 * Runs authentication off the UI thread. UI changes go through runOnUiThread, while
	 * startActivity and finish are called directly. The worker blocks on its own Thread object
	 * while the user picks an id, and the dialog's click handler wakes it.
	 */
	private class AuthenticateAndActivateThread implements Runnable {
		
		private boolean cancelled = false;
		private LoginActivity loginActivity;
		MessageHelper messageHelper = MessageHelper.getInstance();
		private String customDeviceId = null;
		private String errorMessage = null;
		
		@SuppressWarnings("unused")
		private Thread t;
		
		public AuthenticateAndActivateThread(LoginActivity loginActivity) {
			this.loginActivity = loginActivity;
		}
		
		public void cancel() {
			cancelled = true;
		}
		
		/**
		 * The first call may return a final AuthenticationResponse, or a list of ids to choose
		 * from. In the second case the user picks one, it is stored as the device id, and
		 * authentication runs again. Any other response type fails the cast. cancelled is checked
		 * only after a call returns, so a cancelled request still runs to completion and its
		 * result is then dropped.
		 */
		@Override
		public void run() {
			IAuthenticationResponse authenticationResponse = AuthenticationService.authenticateAndActivate(loginActivity.getApplicationContext());
			if(authenticationResponse instanceof AuthenticationResponse) {
				if(cancelled != true) {
					handleAuthenticationResponse((AuthenticationResponse)authenticationResponse);
				}
			} else {
				MultipleFrontendUsersResponse multipleFrontendUsersResponse = (MultipleFrontendUsersResponse) authenticationResponse;
				@SuppressWarnings("unchecked")
				Vector<String> frontendIds = multipleFrontendUsersResponse.getFrontendIds();
				int size = frontendIds.size();
				String[] frontendIdStrings = new String[size];
				for (int i = 0; i < size; i++) {
					frontendIdStrings[i] = frontendIds.elementAt(i);
				}
				// The ids are copied into an array because the dialog builder's setItems takes a
				// String array.
				final String[] finalFrontendIdStrings = frontendIdStrings;
				String customDeviceId = getUserPickedId(finalFrontendIdStrings);
				// An empty pick, for example after an interrupt ends the wait, is logged and ends
				// the run without a second request.
				if(customDeviceId == null || customDeviceId.length() == 0) {
					Logger.log(Logger.LEVEL_ERROR, "", "", messageHelper.getValue("CUSTOM_ID_NOT_PICKED"));
					return;
				}
				LoginParameters.setDeviceId(customDeviceId);
				
				AuthenticationResponse authenticationResponseAfterSendingFEId = (AuthenticationResponse)AuthenticationService.authenticateAndActivate(loginActivity.getApplicationContext());
				if(cancelled != true) {
					handleAuthenticationResponse(authenticationResponseAfterSendingFEId);
				}
			}
		}
		
		/**
		 * Acts on a final response for the current mode. Failure branches restore the login button
		 * on the UI thread and notify the listener from this worker thread.
		 */
		private void handleAuthenticationResponse(final AuthenticationResponse authenticationResponse) {
			final LoginListener loginListener = LoginParameters.getLoginListener();
			switch(LoginParameters.getLoginMode()) {
			
			case CYNODEX_ID_LOCAL_AUTH:
				
				// Local auth with success continues on WaitingForTokenActivity and closes this
				// screen.
				if(IAuthenticationResponse.RESPONSE_STATUS.SUCCESS == authenticationResponse.getResponseStatus()) {
					startActivity(new Intent(loginActivity, WaitingForTokenActivity.class));
					loginActivity.finish();
				} else {
					final String error = authenticationResponse.getMessage();
					loginActivity.runOnUiThread(new Runnable() {
						public void run() {
							loginButton.setText(messageHelper.getValue("LOGIN_ACTIVITY_LOGIN"));
			            	loginButton.removeDrawable();
							loginButton.stop();
							loginButton.setBackgroundColor(UITheme.getColorPrimary());
							loginButton.setEnabled(true);
							showInfo(true, error);
			            }
					});
					if(loginListener != null) {
						loginListener.loginFailure(error);
					}
				}
				break;
				
			case CYNODEX_ID_AUTH_ACTIVATE:
				switch(authenticationResponse.getResponseStatus()) {
				case SUCCESS:
					
					// This message value marks a token flow that continues on
					// WaitingForTokenActivity. Any other success finishes login on the UI thread.
					if("MESSAGE_SUBTYPE_GET_LOGIN_TOKEN".equals(authenticationResponse.getMessage())){
						startActivity(new Intent(loginActivity, WaitingForTokenActivity.class));
						loginActivity.finish();
					} else {
						loginActivity.runOnUiThread(new Runnable() {
							public void run() {
								if(loginListener != null) {
									AuthenticationService.setLoginSuccessful();
									// A CUSTOM login screen stays open after success. The stored
									// passwords are cleared before the listener hears of the
									// success.
									if(!LoginParameters.getLoginScreenType().equals(LOGIN_SCREEN_TYPE.CUSTOM)) {
										loginActivity.finish();
									}
										
									LoginParameters.setCynodexPassword(null);
									LoginParameters.setADSPassword(null);
									LoginParameters.setMD5Password(null);
									loginListener.authenticateAndActivationSuccessful();
								}
							}
						});
					}
					break;
				default:
					// Kept in a field rather than a local variable because it is reassigned, and
					// the anonymous Runnable below can only read locals that are effectively
					// final. An empty server message is replaced by three localized fragments
					// joined together.
					errorMessage = authenticationResponse.getMessage();
					if(errorMessage == null || errorMessage.length() == 0) {
						errorMessage = new StringBuilder().append(messageHelper.getValue("LOGIN_ACTIVITY_CANNOT_AUTHENTICATE")).append(messageHelper.getValue("LOGIN_ACTIVITY_CONTACT_ADMINISTRATOR")).append(messageHelper.getValue("LOGIN_ACTIVITY_NO_VALID_ERROR")).toString();
					}
					
					loginActivity.runOnUiThread(new Runnable() {
						public void run() {
							loginButton.setText(messageHelper.getValue("LOGIN_ACTIVITY_LOGIN"));
			            	loginButton.removeDrawable();
							loginButton.stop();
							loginButton.setBackgroundColor(UITheme.getColorPrimary());
							loginButton.setEnabled(true);
							showInfo(true, errorMessage);
			            }
					});
					if(loginListener != null) {
						loginListener.authenticateAndActivationFailure(errorMessage);
					}
					break;
				}
				break;

			default:
				break;
			}
		}
		
		/**
		 * Shows a non-cancelable picker on the UI thread, then blocks the calling worker thread
		 * until a choice notifies it. Each entry is expected in "label: id" form: the text after
		 * the colon and one following character is returned. Example: "Tablet: 1234" returns
		 * "1234". An interrupt ends the wait early, and customDeviceId keeps whatever value it
		 * had.
		 */
		public String getUserPickedId(final String[] frontendIdStrings) {
			final Thread dialogThread = Thread.currentThread();
			runOnUiThread(new Runnable(){
				public void run(){
					AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity);
					builder.setTitle(messageHelper.getValue("PICK_DEVICE"));
					LinearLayout layout = new LinearLayout(loginActivity);
					layout.setOrientation(LinearLayout.VERTICAL);
					
					ListView lv = new ListView(loginActivity);
					TextView label = new TextView(loginActivity);
					label.setText(messageHelper.getValue("MULTIPLE_IDS_HAVE_BEEEN_MAPPED"));
					label.setPadding(UIStyle.dp16, UIStyle.dp16, UIStyle.dp16, UIStyle.dp16);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(loginActivity, android.R.layout.simple_spinner_dropdown_item, frontendIdStrings);
					lv.setAdapter(adapter);
					
					layout.addView(label);
					builder.setView(layout);
					
					// setItems supplies the rows the user actually taps. The custom view adds only
					// the explanatory label above them.
					builder.setItems(frontendIdStrings, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        
					    	String id = frontendIdStrings[which];
					    	int indexOfSeparator = id.indexOf(":");
							customDeviceId = id.substring(indexOfSeparator + 2);	
							
							// Notify must be called while holding the same monitor that the worker
							// waits on, which is its Thread object captured as dialogThread.
							synchronized(dialogThread) {
								dialogThread.notify();
							}
					    }
					});
					
					AlertDialog dialog = builder.create();
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			});
			
			// Block the worker thread until the user picks an id in the dialog
			synchronized(dialogThread) {
				try {
					dialogThread.wait();
				} catch(InterruptedException ie) {
					
				}
			}
			
			return customDeviceId;
		}
		
		/**
		 * Calls to showInfo made inside this class resolve to this method, not the activity's,
		 * because the inner declaration shadows the outer one. It must run on the UI thread. The
		 * dialog can only be closed with OK.
		 */
		private AlertDialog showInfo(boolean error, String message) {
			AlertDialog alertDialog = new AlertDialog.Builder(loginActivity).create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setCancelable(false);
	        if(error)
	            alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_ALERT_TITLE"));
	        else 
	            alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_TITLE"));
	        alertDialog.setMessage(message);
	        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_BUTTON_OK"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	        alertDialog.show();
	        // getButton returns a button only after show has created the dialog, hence the call
	        // order and the null check.
	        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	        if(button != null) {
				button.setTextColor(UITheme.getColorPrimary());
	        }
	        return alertDialog;
		}
	}

	/**
	 * Sends the reset token and the new password on a background thread. Only an
	 * AuthenticationResponse result is shown, as a non-error dialog. Other response types end
	 * silently, and the button state is not touched.
	 */
	private void handleResetPassword(final String forgotToken,final String newPassword) {
		Thread resetThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final IAuthenticationResponse authenticationResponse = AuthenticationService.resetPassword(forgotToken, newPassword);							
				if(authenticationResponse instanceof AuthenticationResponse) {
					runOnUiThread(new Runnable() {
						public void run() {
							showInfo(false, ((AuthenticationResponse)authenticationResponse).getMessage());					
						}
					});
				}
			}
		});
		resetThread.start();
	}
	
	/**
	 * Activity-level info dialog, used from the UI thread by onActivityResult, handleLogin and
	 * handleResetPassword. The button is tinted after show, because before that getButton has no
	 * button to return.
	 */
	private AlertDialog showInfo(boolean error, String message) {
		MessageHelper messageHelper = MessageHelper.getInstance();
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        if(error)
            alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_TITLE"));
        else 
            alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_TITLE"));
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_BUTTON_OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTextColor(UITheme.getColorPrimary());
        return alertDialog;
	}
	
	/**
	 * Disables the inputs and also removes the click listeners from the links and the URL icon, so
	 * they ignore taps while a login runs. loginButton keeps its listener so it can act as the
	 * cancel button.
	 */
	private void disableAllFields() {
		
		companyAliasEditText.setEnabled(false);
		urlEditText.setEnabled(false);
		userIdEditText.setEnabled(false);
		passwordEditText.setEnabled(false);
		domainEditText.setEnabled(false);
		
		ssoLogin.setEnabled(false);
		ssoLogin.setOnClickListener(null);
		
		changeLoginType.setEnabled(false);
		changeLoginType.setOnClickListener(null);
		
		sendLinkToLogin.setEnabled(false);
		sendLinkToLogin.setOnClickListener(null);
		
		urlImageView.setEnabled(false);
		urlImageView.setOnClickListener(null);
	}
	
	/**
	 * Undoes disableAllFields. It also reattaches loginButton's listener, which the reauth branch
	 * of handleLogin removes, and restores the button background, which the failure handlers
	 * replace with a flat color. It is public and called from the ProgressButton finish callbacks
	 * and from the cancel path.
	 */
	public void enableAllFields() {
		
		companyAliasEditText.setEnabled(true);
		urlEditText.setEnabled(true);
		userIdEditText.setEnabled(true);
		passwordEditText.setEnabled(true);
		domainEditText.setEnabled(true);
		
		ssoLogin.setEnabled(true);
		ssoLogin.setOnClickListener(this);
		
		changeLoginType.setEnabled(true);
		changeLoginType.setOnClickListener(this);
		
		sendLinkToLogin.setEnabled(true);
		sendLinkToLogin.setOnClickListener(this);
		
		urlImageView.setEnabled(true);
		urlImageView.setOnClickListener(this);
		
		
		loginButton.setOnClickListener(this);
		loginButton.setBackground(UIStyle.getButtonBG());
	}
	
	/**
	 * Stores the input into LoginParameters and starts the login that fits the mode. For local
	 * auth the URL, domain and company come from saved user settings. If loading them throws, the
	 * exception is printed and the values passed in, null for local auth, are kept.
	 */
	private void handleLogin(String url, String userId, String password, String domain, String companyAlias) {
		
		final MessageHelper messageHelper = MessageHelper.getInstance(); 
		
		if(LoginParameters.getLoginMode() == LOGIN_MODE.CYNODEX_ID_LOCAL_AUTH) {	// Local authentication uses the previously saved settings
			try {
				UserSettingsManager settingsManager = UserSettingsManager.getInstance();
				url = settingsManager.getServerUrl();
				domain = settingsManager.getADSDomain();
				companyAlias = settingsManager.getCompanyAlias();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		LoginParameters.setUrl(url);
		LoginParameters.setCompany(companyAlias);
		LoginParameters.setCynodexUserId(userId);
		LoginParameters.setCynodexPassword(password);
		
		LoginParameters.LOGIN_TYPE loginType = LoginParameters.getCurrentLoginType();
		
		// Credentials are stored per type family: CYNODEX_ID and EMAIL share one setter, ADS and
		// SAP share the other. Other types store only the generic user id and password set above.
		switch(loginType) {
		case CYNODEX_ID:
		case EMAIL:
			LoginParameters.setCynodexIdCredentials(userId,password);
			break;
		
		case ADS:
		case SAP:
			LoginParameters.setADSCredentials(userId, password, domain);
			break;
			
		default:
			break;
		}
		
		final LoginListener loginListener = LoginParameters.getLoginListener();
		
		switch(LoginParameters.getLoginMode()) {
		
		case CYNODEX_ID_LOCAL_AUTH:
			// An empty password, which only the send-link path lets through, takes the
			// asynchronous worker route. A non-empty password is checked synchronously by
			// authenticateLocal on the UI thread.
			if(password == null || password.isEmpty()) {
			    
				loginButton.startRotate();
				disableAllFields();
				
				loginButton.setText(messageHelper.getValue("LOGIN_ACTIVITY_CANCEL"));
				loginButton.setOnAnimFinishListener(new ProgressButton.onAnimFinish() {
					@Override
				    public void onFinish() {
						enableAllFields();
				    }
				});
				authenticateAndActivateThread = new AuthenticateAndActivateThread(this);
				thread = new Thread(authenticateAndActivateThread);
				thread.start();
			} else {
				AuthenticationResponse authenticationResponse = AuthenticationService.authenticateLocal(getApplicationContext());
				if(IAuthenticationResponse.RESPONSE_STATUS.SUCCESS == authenticationResponse.getResponseStatus()) {
					if(loginListener != null) {
						
						LoginParameters.setCynodexPassword(null);
						LoginParameters.setADSPassword(null);
						LoginParameters.setMD5Password(null);
						
						// On success the passwords are cleared first, then the login is marked
						// successful and the listener is told. The screen finishes whether or not
						// a listener is set.
						AuthenticationService.setLoginSuccessful();
						loginListener.loginSuccessful();
					}
					loginActivity.finish();
				} else {
					final String error = authenticationResponse.getMessage();
					loginActivity.runOnUiThread(new Runnable() {
						public void run() {
			                showInfo(true, error);
			            }
					});
					
					if(loginListener != null) {
						loginListener.loginFailure(error);
					}
                }
			}
			break;
		
		case CYNODEX_ID_AUTH_ACTIVATE:
			// The button switches to its cancel state and the fields are locked until the button's
			// finish animation calls enableAllFields. The worker then calls AuthenticationService
			// and reports back through handleAuthenticationResponse.
			loginButton.startRotate();
			disableAllFields();
            
			loginButton.setText(messageHelper.getValue("LOGIN_ACTIVITY_CANCEL"));
			loginButton.setOnAnimFinishListener(new ProgressButton.onAnimFinish() {
				@Override
			    public void onFinish() {
					enableAllFields();
			    }
			});
			
			authenticateAndActivateThread = new AuthenticateAndActivateThread(this);
			thread = new Thread(authenticateAndActivateThread);
			thread.start();
			break;
		
		case CYNODEX_ID_FORGOT_PASSWORD_REAUTH:
			loginButton.startRotate();
			disableAllFields();
			// This mode changes only the visuals: it greys out the button and detaches its
			// listener until the animation's finish callback restores both. No request starts
			// here.
			loginButton.setBackgroundColor(UITheme.getDividerColor());
			loginButton.setOnClickListener(null);
			loginButton.setOnAnimFinishListener(new ProgressButton.onAnimFinish() {
					@Override
					public void onFinish() {
						loginButton.setBackgroundColor(UITheme.getColorPrimary());
						enableAllFields();
					}
			});
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Checks the inputs in a fixed order and stops at the first failure. The failing field gets an
	 * error and focus, and every field checked before it has its error cleared. Activation order:
	 * company, URL, user, password, then the domain for ADS or the port for SAP. Example: with
	 * company and URL both empty, only the company error shows. Modes without a case always pass.
	 */
	private boolean validate(String url, String userId, String password, String domain, String companyAlias) {
		
		MessageHelper messageHelper = MessageHelper.getInstance();
		
		switch(LoginParameters.getLoginMode()) {
		
		case CYNODEX_ID_LOCAL_AUTH:
			if(Strings.isNullOrEmpty(userId)) {
				usernameLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_USER_ID"));
				userIdEditText.requestFocus();
				return false;
			} else {
				usernameLayout.setErrorEnabled(false);
			}

			if(Strings.isNullOrEmpty(password)) {
				passwordLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_PASSWORD"));
				passwordEditText.requestFocus();
				return false;
			} else {
			    passwordLayout.setErrorEnabled(false);
			}
			
			break;
			
		case CYNODEX_ID_AUTH_ACTIVATE:
			if(Strings.isNullOrEmpty(companyAlias)) {
				companyLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_COMPANY_ALIAS"));
				companyAliasEditText.requestFocus();
				return false;
			} else {
				companyLayout.setErrorEnabled(false);
			}
			
			if(Strings.isNullOrEmpty(url)) {
				urlLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_URL"));
				urlEditText.requestFocus();
				return false;
			} else {
				urlLayout.setErrorEnabled(false);
			}
			
			if(Strings.isNullOrEmpty(userId)) {
			    usernameLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_USER_ID"));
				userIdEditText.requestFocus();
				return false;
			} else {
				usernameLayout.setErrorEnabled(false);	
			}

			if(Strings.isNullOrEmpty(password)) {
			    passwordLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_PASSWORD"));
			    passwordEditText.requestFocus();
				return false;
			} else {
				passwordLayout.setErrorEnabled(false);	
			}
			
			// The ADS check's else branch clears the domain error, then the SAP check can set it
			// again. At most one of the two applies, because the type matches only one of them.
			if(LoginParameters.getCurrentLoginType() == LoginParameters.LOGIN_TYPE.ADS && Strings.isNullOrEmpty(domain)) {
				domainLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_DOMAIN"));
				domainEditText.requestFocus();
				return false;
			} else {
				domainLayout.setErrorEnabled(false);
			}
			
			if(LoginParameters.getCurrentLoginType() == LoginParameters.LOGIN_TYPE.SAP && Strings.isNullOrEmpty(domain)) {
				domainLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_PORT_NAME"));
				domainEditText.requestFocus();
				return false;
			} else {
				domainLayout.setErrorEnabled(false);
			}
			
			break;
			
		case CYNODEX_ID_FORGOT_PASSWORD_REAUTH:
			if(Strings.isNullOrEmpty(userId)) {
				usernameLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_USER_ID"));
				userIdEditText.requestFocus();
				return false;
			} else {
				usernameLayout.setErrorEnabled(false);	
			}
			break;
		
		default:
			break;
		}
		
		return true;
	}
	

	/**
	 * Same checks and order as validate, but without the password. It is used by the send-link
	 * path, where no password is typed.
	 */
	private boolean validateForToken(String url, String userId, String domain, String companyAlias) {
		
		MessageHelper messageHelper = MessageHelper.getInstance();
		
		switch(LoginParameters.getLoginMode()) {
		
		case CYNODEX_ID_LOCAL_AUTH:
			if(Strings.isNullOrEmpty(userId)) {
				usernameLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_USER_ID"));
				userIdEditText.requestFocus();
				return false;
			} else {
				usernameLayout.setErrorEnabled(false);
			}
			
			break;
			
		case CYNODEX_ID_AUTH_ACTIVATE:
			if(Strings.isNullOrEmpty(companyAlias)) {
				companyLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_COMPANY_ALIAS"));
				companyAliasEditText.requestFocus();
				return false;
			} else {
				companyLayout.setErrorEnabled(false);
			}
			
			if(Strings.isNullOrEmpty(url)) {
				urlLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_URL"));
				urlEditText.requestFocus();
				return false;
			} else {
				urlLayout.setErrorEnabled(false);
			}
			
			if(Strings.isNullOrEmpty(userId)) {
				usernameLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_USER_ID"));
				userIdEditText.requestFocus();
				return false;
			} else {
				usernameLayout.setErrorEnabled(false);
			}
			
			if(LoginParameters.getCurrentLoginType() == LoginParameters.LOGIN_TYPE.ADS && Strings.isNullOrEmpty(domain)) {
				domainLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_DOMAIN"));
				domainEditText.requestFocus();
				return false;
			} else {
				domainLayout.setErrorEnabled(false);
			}
			
			if(LoginParameters.getCurrentLoginType() == LoginParameters.LOGIN_TYPE.SAP && Strings.isNullOrEmpty(domain)) {
				domainLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_PORT_NAME"));
				domainEditText.requestFocus();
				return false;
			} else {
				domainLayout.setErrorEnabled(false);
			}

			break;
			
		case CYNODEX_ID_FORGOT_PASSWORD_REAUTH:
			if(Strings.isNullOrEmpty(userId)) {
				usernameLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_USER_ID"));
				userIdEditText.requestFocus();
				return false;
			} else {
				usernameLayout.setErrorEnabled(false);	
			}
			break;
		
		default:
			break;
		}
		
		return true;
	}

	/**
	 * Only activation mode needs a URL and a company for sign-on; URL is checked first here,
	 * unlike validate. In every other mode both values are null from onClick and the check passes.
	 */
	private boolean validateForSSO(String url, String companyAlias) {

		MessageHelper messageHelper = MessageHelper.getInstance();

		switch(LoginParameters.getLoginMode()) {
			
			case CYNODEX_ID_AUTH_ACTIVATE:
				if(Strings.isNullOrEmpty(url)) {		
					urlLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_URL"));
					urlEditText.requestFocus();
					return false;
				} else {
					urlLayout.setErrorEnabled(false);
				}
				
				if(Strings.isNullOrEmpty(companyAlias)) {
					companyLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_COMPANY_ALIAS"));
					companyAliasEditText.requestFocus();
					return false;
				} else {
					companyLayout.setErrorEnabled(false);	
				}

				break;

			default:
				break;

		}

		return true;
	}
	
	/**
	 * Runs on the UI thread from the picker's Search button. It replaces any earlier progress
	 * dialog and starts FetchUMPURLs. Cancel sets isCancelled and reopens the configured list. The
	 * search thread keeps running, but it will not publish its results.
	 */
	private void startServiceAndGetURL(Vector<InitialURL> listOfURLsFromClient) {
        MessageHelper messageHelper = MessageHelper.getInstance();
        if (urlProgressDialog != null) {
            urlProgressDialog.dismiss();
            urlProgressDialog = null;
        }

        urlProgressDialog = new ProgressDialog(this);
        urlProgressDialog.setTitle(messageHelper.getValue("WAIT_MESSAGE"));
        urlProgressDialog.setMessage(messageHelper.getValue("SEARCHING_UMP_SERVERS"));
        urlProgressDialog.setCancelable(false);
        urlProgressDialog.setCanceledOnTouchOutside(false);
        urlProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, messageHelper.getValue("CANCEL"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    urlProgressDialog.dismiss();
                    isCancelled = true;
                    loadInitialURLList();
                } catch (Exception e) {
                    Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "startServiceAndGetURL", e.getMessage());
                }
            }
        });
        urlProgressDialog.show();
        
        Thread t = new Thread(new FetchUMPURLs(listOfURLsFromClient));
        t.start();
    }
	
	/**
	 * Background search that merges mDNS results with the URLs configured by the client,
	 * discovered servers first. listOfURLs is reset to an empty vector at the start, so a
	 * cancelled search leaves it empty. Results are published only when no cancel has happened.
	 */
	private class FetchUMPURLs implements Runnable {
		
		private Vector<InitialURL> listOfURLsFromClient;
		
		public FetchUMPURLs(Vector<InitialURL> listOfURLsFromClient) {
			this.listOfURLsFromClient = listOfURLsFromClient;
		}
		
		@Override
		public void run() {
			
			Vector<InitialURL> umpServers = new Vector<InitialURL>();
			listOfURLs = new Vector<InitialURL>();
			JmDNS mdnsService = null;
			try {
				
				// Discover UMP servers on the local network via mDNS
				mdnsService = JmDNS.create();
				ServiceInfo serviceInfo[] = mdnsService.list("_ump._tcp.local.");
				if(serviceInfo != null && serviceInfo.length > 0) {
					for(ServiceInfo info : serviceInfo) {
						String name = info.getName();
						String url = info.getURL();	
						if(!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(name)) {
							url = url + "/UMP";
							umpServers.addElement(new InitialURL(url, name, false));
						}
					}
				}
				
				if(listOfURLsFromClient != null && listOfURLsFromClient.size() > 0) {
					for(InitialURL initialURL : listOfURLsFromClient) {
						umpServers.addElement(initialURL);
					}
				}
				
				if(isCancelled != true) {
					listOfURLs.addAll(umpServers);
				}

                mdnsService.unregisterAllServices();
                mdnsService.close();

                runOnUiThread(new Runnable() {
                    public void run() {
                        // Checked again on the UI thread, because the user can cancel after the
                        // copy above and before this Runnable runs.
                        if(isCancelled != true) {
                        	loadURLList();
                    	}
                    }
                });
			} catch (Exception e) {
				Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "startServiceAndGetURL", e.getMessage());
				// When discovery throws, the configured client URLs are still offered, so a
				// network failure still yields a usable list.
				if(listOfURLsFromClient != null && listOfURLsFromClient.size() > 0) {
					for(InitialURL initialURL : listOfURLsFromClient) {
						umpServers.addElement(initialURL);
					}
				}
				
				if(isCancelled != true) {
					listOfURLs.addAll(umpServers);
					runOnUiThread(new Runnable() {
						public void run() {
							loadURLList();
						}
					});
				}
					
			} finally {
				// Runs on both the success and the failure path. It dismisses the search progress
				// unless the cancel button or loadURLList has already cleared the field.
				if (urlProgressDialog != null) {
					urlProgressDialog.dismiss();
					urlProgressDialog = null;
				}
			}
		}
	}
	
	 /**
     * Loads urList from clientURLs or listOfURLs depending on which is set.
     */
    private void loadURLList() {
    	
    	// An empty result shows a toast and opens no dialog. Otherwise any open picker and the
    	// search progress are dismissed before the new list is built. The adapter uses listOfURLs
    	// when it has entries, otherwise clientURLs.
    	final MessageHelper messageHelper = MessageHelper.getInstance();

        if (listOfURLs.isEmpty() && (clientURLs == null || clientURLs.isEmpty())) {
            displayToast(messageHelper.getValue("NO_UMP_SERVERS_FOUND"));
            return;
        }
        
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        
        if (urlProgressDialog != null) {
        	urlProgressDialog.dismiss();
        	urlProgressDialog = null;
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(messageHelper.getValue("LOGIN_ACTIVITY_WAIT"));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
     
		Thread t = new Thread(new Runnable() {

        	@Override
        	public void run() {
        		try {
        			final ListView listView = new ListView(LoginActivity.this);
                    listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    listView.setPadding(UIStyle.dp24, UIStyle.dp8, UIStyle.dp24, 0);
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    listView.setHorizontalFadingEdgeEnabled(true);
                    listView.setFadingEdgeLength(30);
                    listView.isFocusable();
                    listView.setSelected(true);
                    listView.requestFocus();
                    
                    if(listOfURLs != null && !listOfURLs.isEmpty()) {
                    	loginURLAdapter = new LoginURLAdapter(loginActivity, listOfURLs);
                    } else {
                    	loginURLAdapter = new LoginURLAdapter(loginActivity, clientURLs);
                    }
                    
                    listView.setAdapter(loginURLAdapter);
                    loginURLAdapter.notifyDataSetChanged();
                    // Picking an entry fills the URL field and replaces the "SELECTED_URL" value
                    // in the shared Context, so only one value is stored under that key. It then
                    // closes the picker through the dialog field, which the UI Runnable below
                    // assigns.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            InitialURL url = (InitialURL) listView.getItemAtPosition(position);
                            String selectedURL = url.getAddress();
                            urlEditText.setText(selectedURL);
                            
                            Context.getInstance().remove("SELECTED_URL");
                            Context.getInstance().add("SELECTED_URL", urlEditText.getText().toString());

                            dialog.dismiss();
                        }
                    });
                    
                    progressDialog.dismiss();
                    
                    runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							 AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
			                 builder.setTitle(messageHelper.getValue("PICK_URL"));
			                 builder.setView(listView);
			                 builder.setNegativeButton(messageHelper.getValue("CANCEL"), new DialogInterface.OnClickListener() {
			                     public void onClick(DialogInterface dialog, int which) {
			                         dialog.dismiss();
			                     }
			                 });
			                 dialog = builder.create();
			                 dialog.show();
			                 
			                 Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			                 if(buttonPositive != null) {
			                 	buttonPositive.setTextColor(UITheme.getColorPrimary());
			                 }
			                 
			                 Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			                 if(buttonNegative != null)
			                 	buttonNegative.setTextColor(UITheme.getDividerColor());
							
						}
					});

        		} catch (Exception e) {
        			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "startServiceAndGetURL", e.getMessage());
        		}
        	}
        });
       	t.start();
    }
    
    /**
     * Shows the configured URLs in a picker built on a background thread. The Search button starts
     * the network search with those same URLs as the fallback list and clears isCancelled first.
     * An empty configured list shows a message in place of the list, since getUrlListView returns
     * null for it.
     */
    private void loadInitialURLList() {
    	
    	final MessageHelper messageHelper = MessageHelper.getInstance();
    	
    	final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(messageHelper.getValue("LOGIN_ACTIVITY_WAIT"));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
    	
    	Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					
					listOfURLs = LoginParameters.getInitialURLs();
					final ListView listView = getUrlListView(listOfURLs);
					
					progressDialog.dismiss();
					
					 runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setTitle(messageHelper.getValue("PICK_URL"));
                            if(listOfURLs.size() != 0)
                            	builder.setView(listView);
                            else {
                            	builder.setMessage(messageHelper.getValue("NO_URLS_LISTED"));
                            }
                            
                            builder.setPositiveButton(messageHelper.getValue("SEARCH"), new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    	isCancelled = false; 
		                    	Vector<InitialURL> listOfURLsFromClient = LoginParameters.getInitialURLs();
		                    	startServiceAndGetURL(listOfURLsFromClient);
		                    }
		                    });
                            builder.setNegativeButton(messageHelper.getValue("CANCEL"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            
                            progressDialog.dismiss();
                        
                            dialog = builder.create();
                            
                            dialog.show();
                                 
                            Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if(buttonPositive != null)
                                buttonPositive.setTextColor(UITheme.getColorPrimary());
                                 
                            Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            if(buttonNegative != null)
                                buttonNegative.setTextColor(UITheme.getDividerColor());
                        }
                    });

				} catch (Exception e) {
					Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "startServiceAndGetURL", e.getMessage());
				}
				
			}
		});
    		
		t.start();
       	
    }
    
    /**
     * Builds the selectable list for the configured URLs, or returns null when there are none.
     * Callers must check size before using the result. Selecting a row updates the URL field and
     * the shared "SELECTED_URL" value, then dismisses the current dialog.
     */
    private ListView getUrlListView(Vector<InitialURL> listOfURLs) {
    	if(listOfURLs.size() != 0) {
    		final ListView listView = new ListView(this);
    		listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
    		listView.setPadding(UIStyle.dp24, UIStyle.dp8, UIStyle.dp24, 0);
    		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    		listView.setHorizontalFadingEdgeEnabled(true);
    		listView.setFadingEdgeLength(30);
    		listView.isFocusable();
    		listView.setSelected(true);
    		listView.requestFocus();
    		
    		loginURLAdapter = new LoginURLAdapter(this, listOfURLs);
    		
    		listView.setAdapter(loginURLAdapter);
    		loginURLAdapter.notifyDataSetChanged();
    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				InitialURL url = (InitialURL) listView.getItemAtPosition(position);
    				String selectedURL = url.getAddress();
    				urlEditText.setText(selectedURL);
                    
                    Context.getInstance().remove("SELECTED_URL");
                    Context.getInstance().add("SELECTED_URL", urlEditText.getText().toString());
                    
    				dialog.dismiss();
    			}
    		});
    		
    		return listView;
    	}
    	
    	return null;
    }
	
	/**
	 * Can be called from any thread, because the toast is posted to the UI thread of the activity
	 * held in the static field.
	 */
	protected void displayToast(final String msg) {
        loginActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(loginActivity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }


}
