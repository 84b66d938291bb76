/*
 * Drives the local login screen, where a user enters an id and password, picks a login type from a
 * context menu, asks for a password-less login link, resets a forgotten password, or clears app
 * data. Setup fills the form from LoginParameters and UserSettingsManager, and resetLayout
 * reshapes it for the current login type and login mode. A tap on the login button validates input
 * and hands off to handleLogin, which either checks credentials locally on the UI thread or starts
 * an AuthenticateAndActivateThread on a worker thread. That worker may pause to ask the user to
 * choose one of several frontend ids, then reports back through runOnUiThread, the LoginListener
 * from LoginParameters, or by opening WaitingForTokenActivity. LoginParameters acts as shared
 * static state that every step reads and writes, so its login mode and login type decide each
 * branch.
 */
package com.cynodex.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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
import com.cynodex.database.DBException;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.login.AuthenticationResponse;
import com.cynodex.login.AuthenticationService;
import com.cynodex.login.IAuthenticationResponse;
import com.cynodex.login.LoginListener;
import com.cynodex.login.LoginParameters;
import com.cynodex.login.MultipleFrontendUsersResponse;
import com.cynodex.model.ApplicationVersion;
import com.cynodex.model.OutObject;
import com.cynodex.sync.out.Outbox;
import com.cynodex.ui.resources.IconHelper;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.TokenHelper;
import com.cynodex.utils.UITheme;
import com.cynodex.utils.uiutils.ClearableEditText;
import com.cynodex.utils.uiutils.PasswordEditText;
import com.cynodex.utils.uiutils.ProgressButton;

import java.io.InputStream;
import java.util.Vector;

public class LoginLocalActivity extends AppCompatActivity implements View.OnClickListener {
    private ScrollView rootLayout;

    private ImageView appImage;
    /**
     * Filled by initViews during onCreate; setValues and resetLayout assume these views already
     * exist.
     */
    private ImageView loginTypeImage = null;
    private TextView loginTypeText = null;

    private TextInputLayout usernameLayout;
    /**
     * Holds the user id in the normal modes, but in forgot-password mode the same field takes the
     * reset token.
     */
    private ClearableEditText userIdEditText;
    private TextInputLayout passwordLayout;
    /**
     * Holds the password in the normal modes, but in forgot-password mode the same field takes the
     * new password.
     */
    private PasswordEditText passwordEditText;
    /**
     * Doubles as a cancel button. While a worker runs, its text is the LOGIN_ACTIVITY_CANCEL
     * message, and onClick uses that text to tell a cancel tap from a login tap.
     */
    private ProgressButton loginButton;
    private TextView options;
    private TextView sendLinkToLogin;
    private TextView versionText;
    /**
     * The one progress dialog owned by showOrHideProgress; it is null whenever no dialog is
     * showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Context menu item ids. Their values need only be distinct, since onContextItemSelected
     * matches on the same constants that onCreateContextMenu and setMenuItems add.
     */
    private static final int MENU_ITEM_CYNODEX_ID_LOGIN = 1;
    private static final int MENU_ITEM_ADS_LOGIN = 2;
    private static final int MENU_ITEM_SAP_LOGIN = 3;
    private static final int MENU_ITEM_EMAIL_LOGIN = 6;
    private static final int MENU_ITEM_FORGOT_PASSWORD = 4;
    private static final int MENU_ITEM_CLEAR_DATA = 5;
    private static final int MENU_ITEM_SAML2_LOGIN = 7;


    /**
     * Runnable of the most recent auth-and-activate attempt; onClick keeps it so a cancel tap can
     * set its cancelled flag.
     */
    private AuthenticateAndActivateThread authenticateAndActivateThread = null;
    /**
     * Worker thread that runs authenticateAndActivateThread; onClick interrupts it on cancel,
     * which also wakes it from the wait in getUserPickedId.
     */
    private Thread thread = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the screen opens. It is set on the window before
        // super.onCreate.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the layout is inflated after it.
        UITheme.applyTheme(this);

        setContentView(R.layout.activity_login_local);

        // initViews must run first because every later step reads the view fields. resetLayout
        // runs after setValues so that its login type text and icon take over when a login type is
        // set.
        initViews();
        setClickListeners();
        setValues();
        resetLayout();
    }

    /**
     * Binds each view field to its id in activity_login_local.
     */
    private void initViews() {
        rootLayout = findViewById(R.id.rootLayout);

        appImage = findViewById(R.id.appImage);
        loginTypeImage = findViewById(R.id.loginTypeImage);
        loginTypeText = findViewById(R.id.loginTypeText);

        usernameLayout = findViewById(R.id.usernameLayout);
        userIdEditText = findViewById(R.id.usernameEditText);

        passwordLayout = findViewById(R.id.passwordLayout);
        passwordEditText = findViewById(R.id.passwordEditText);

        loginButton = findViewById(R.id.login);
        options = findViewById(R.id.options);
        sendLinkToLogin = findViewById(R.id.sendLinkToLogin);
        versionText = findViewById(R.id.versionText);
    }

    /**
     * All three clickable views share this activity as their listener, and onClick tells them
     * apart by identity. Registering options for a context menu makes showContextMenu in onClick
     * open the menu built in onCreateContextMenu.
     */
    private void setClickListeners() {
        loginButton.setOnClickListener(this);
        options.setOnClickListener(this);
        sendLinkToLogin.setOnClickListener(this);
        registerForContextMenu(options);
    }

    /**
     * Fills in the fixed parts of the screen: a prefilled user id, the logo, the version line, the
     * background and the button style.
     */
    private void setValues() {
        MessageHelper messageHelper = MessageHelper.getInstance();
        // Prefills the id for the current login type. SAP reuses the ADS user id, EMAIL uses the
        // Cynodex user id, and SAML2 matches no case, so the field stays empty.
        if (LoginParameters.getCurrentLoginType() != null) {
            switch (LoginParameters.getCurrentLoginType()) {
                case CYNODEX_ID:
                    userIdEditText.setText(LoginParameters.getCynodexUserId());
                    break;

                case ADS:
                    userIdEditText.setText(LoginParameters.getADSUserId());
                    break;

                case SAP:
                    userIdEditText.setText(LoginParameters.getADSUserId());
                    break;

                case EMAIL:
                    //Use Cynodex User ID instead of ADS User ID
                    userIdEditText.setText(LoginParameters.getCynodexUserId());
                    break;

            }
        } else {
            // With no login type chosen, the generic title stands in for the login type label that
            // resetLayout would otherwise set.
            loginTypeText.setText(messageHelper.getValue("LOGIN_ACTIVITY_TITLE"));
        }

        // A logo stream from LoginParameters replaces the bundled white logo.
        InputStream logoIcon = LoginParameters.getLogo();
        if (logoIcon != null) {
            Drawable cynodexIcon = Drawable.createFromStream(logoIcon, "");
            appImage.setImageDrawable(cynodexIcon);
        } else {
            appImage.setImageDrawable(ContextCompat.getDrawable
                    (this, R.drawable.cynodex_logo_white));
        }

        String applicationVersion;
        // The app's own version wins when it is non-empty; otherwise the framework version is
        // shown. For example, a null or empty app version gives "Version: " followed by
        // FrameworkVersion.getApplicationVersion().
        String applicationVersionFromApp = ApplicationVersion.getAPPLICATION_VERSION();

        if (!Strings.isNullOrEmpty(applicationVersionFromApp)) {
            applicationVersion = applicationVersionFromApp;
        } else {
            applicationVersion = FrameworkVersion.getApplicationVersion();
        }

        versionText.setText("Version: " + applicationVersion);

        // A background image from LoginParameters takes precedence over a plain fill in the
        // theme's primary color.
        if (LoginParameters.getLoginBackgroundImageResource() != null) {
            rootLayout.setBackground(Drawable.createFromStream(LoginParameters
                    .getLoginBackgroundImageResource(), ""));
        } else {
            rootLayout.setBackgroundColor(UITheme.getColorPrimary());
        }

        loginButton.setBackground(UIStyle.getButtonBG());
        loginButton.setTextColor(UITheme.getTextColor());

    }

    /**
     * Reshapes the form for the current login type and login mode. It runs on create, after a
     * login type is picked from the menu, and after a forgot-password request succeeds.
     */
    private void resetLayout() {
        MessageHelper messageHelper = MessageHelper.getInstance();

        try {
            // A DBException from any settings read below jumps to the catch block, which skips
            // every remaining layout step.
            UserSettingsManager manager = UserSettingsManager.getInstance();
            String userId = manager.getLocalUserId();

            // With a locally stored user id, the field shows that id and is locked: TYPE_NULL
            // stops keyboard input and the field can no longer take focus.
            if (userId != null) {
                userIdEditText.setText(userId);
                userIdEditText.setInputType(InputType.TYPE_NULL);
                userIdEditText.clearFocus();
                userIdEditText.setFocusable(false);
                userIdEditText.setFocusableInTouchMode(false);
            }

            // Sets the label and icon for the login type. When nothing is stored for that type, it
            // hides the password field so the login runs without one.
            if (LoginParameters.getCurrentLoginType() != null)
            switch (LoginParameters.getCurrentLoginType()) {

                case CYNODEX_ID:
                    loginTypeText.setText(messageHelper.getValue
                            ("LOGIN_ACTIVITY_LOGIN_TYPE_CYNODEX_ID"));
                    loginTypeImage.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon
                            ("cynodex_icon_64.png"), ""));

                    // The password field hides only when both the Cynodex password and the MD5
                    // password are null or empty; a stored value in either one keeps it shown.
                    if ((manager.getCynodexPassword() == null || (manager.getCynodexPassword()
                            .isEmpty())) &&
                            (manager.getMD5Password() == null || (manager.getMD5Password()
                                    .isEmpty()))) {
                        //password not available, maybe its first time login.
                        passwordLayout.setVisibility(View.GONE);
                    }
                    break;

                case ADS:
                    loginTypeText.setText(messageHelper.getValue
                            ("LOGIN_ACTIVITY_LOGIN_TYPE_ADS"));
                    loginTypeImage.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon
                            ("ads_login.png"), ""));

                    // ADS and SAP both check the stored ADS password.
                    if (manager.getADSPassword() == null || (manager.getADSPassword()
                            .isEmpty())) {
                        //password not available, maybe its first time login.
                        passwordLayout.setVisibility(View.GONE);
                    }
                    break;

                case SAP:
                    loginTypeText.setText(messageHelper.getValue
                            ("LOGIN_ACTIVITY_LOGIN_TYPE_SAP"));
                    loginTypeImage.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon
                            ("sap_login.png"), ""));
                    if (manager.getADSPassword() == null || (manager.getADSPassword().isEmpty())) {
                        //password not available, maybe its first time login.
                        passwordLayout.setVisibility(View.GONE);
                    }
                    break;

                case EMAIL:
                    loginTypeText.setText(messageHelper.getValue
                            ("LOGIN_ACTIVITY_LOGIN_TYPE_EMAIL"));
                    loginTypeImage.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon
                            ("email_login.png"), ""));

                    if ((manager.getCynodexPassword() == null || (manager.getCynodexPassword()
                            .isEmpty())) &&
                            (manager.getMD5Password() == null || (manager.getMD5Password()
                                    .isEmpty()))) {
                        //password not available, maybe its first time login.
                        passwordLayout.setVisibility(View.GONE);
                    }
                    break;
                // SAML2 reuses the Cynodex id label and icon and never hides the password field.
                case SAML2:
                    loginTypeText.setText(messageHelper.getValue
                            ("LOGIN_ACTIVITY_LOGIN_TYPE_CYNODEX_ID"));
                    loginTypeImage.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon
                            ("cynodex_icon_64.png"), ""));
                    break;
            }

            // Sets the hints and the extra controls for the login mode. Other modes leave the
            // layout as set above.
            switch (LoginParameters.getLoginMode()) {

                case CYNODEX_ID_LOCAL_AUTH:
                    usernameLayout.setHint(messageHelper.getValue("LOGIN_ACTIVITY_USER_ID"));
                    passwordLayout.setHint(messageHelper.getValue("PASSWORD"));

                    options.setVisibility(View.VISIBLE);

                    // The send-link control stays visible only when password-less login is
                    // allowed.
                    if (!LoginParameters.passwordLessLoginAllowed()) {
                        sendLinkToLogin.setVisibility(View.GONE);
                    }
                    break;

                // Forgot-password reauth reuses the form. enableAllFields and the explicit focus
                // calls undo the lock applied above when a stored user id exists, so the token can
                // be typed into the user id field.
                case CYNODEX_ID_FORGOT_PASSWORD_REAUTH:
                    enableAllFields();
                    usernameLayout.setHint("Token");

                    userIdEditText.setText("");
                    userIdEditText.requestFocus();
                    userIdEditText.setEnabled(true);
                    userIdEditText.setFocusable(true);
                    userIdEditText.setFocusableInTouchMode(true);

                    passwordEditText.setText("");
                    passwordEditText.setHint("");

                    // The password field now takes the new password that handleResetPassword sends
                    // with the token.
                    passwordLayout.setHint(messageHelper.getValue("LOGIN_ACTIVITY_NEW_PASSWORD"));

                    options.setVisibility(View.GONE);
                    sendLinkToLogin.setVisibility(View.GONE);
                    break;


            }
        } catch (DBException e) {
            // A settings read failure is only logged at debug level, and the form keeps whatever
            // state it had before.
            Logger.log(Logger.LEVEL_DEBUG, this.getClass().getName(), "setLocalLoginScreen",
                    e.getMessage());
        }
    }

    /**
     * Single click handler. The login button and the send-link control both lead to login, and the
     * options text opens the context menu.
     */
    @Override
    public void onClick(View v) {
        MessageHelper messageHelper = MessageHelper.getInstance();
        if (v == loginButton || v == sendLinkToLogin) {
            // Publishes this activity and its button on AuthenticationService's static fields
            // before any login work starts.
            AuthenticationService.loginActivity = this;
            AuthenticationService.progressButton = loginButton;

            // Matching the button text against the cancel message detects that a worker is
            // running. Cancelling sets the worker's flag, interrupts the thread, and restores the
            // button and fields, then returns without starting a new login.
            if (messageHelper.getValue("LOGIN_ACTIVITY_CANCEL").equals(loginButton.getText())) {
                if (authenticateAndActivateThread != null) {
                    authenticateAndActivateThread.cancel();
                }

                if (thread != null && thread.isAlive()) {
                    thread.interrupt();
                    thread = null;
                }

                loginButton.setText(messageHelper.getValue("LOGIN_ACTIVITY_LOGIN"));
                loginButton.removeDrawable();
                enableAllFields();
                return;
            }

            // The id is upper-cased and then trimmed. For example, " abc " becomes " ABC " and
            // then "ABC". A token typed in forgot-password mode is upper-cased the same way.
            String userId = userIdEditText.getText().toString().toUpperCase();
            String password = passwordEditText.getText().toString();

            if (!userId.isEmpty()) {
                userId = userId.trim();
            }

            // The password is trimmed at both ends, so leading and trailing spaces are never sent.
            if (!password.isEmpty()) {
                password = password.trim();
            }

            // In forgot-password mode the two fields carry the token and the new password, and
            // they go straight to handleResetPassword without validation.
            if (LoginParameters.LOGIN_MODE.CYNODEX_ID_FORGOT_PASSWORD_REAUTH == LoginParameters.getLoginMode()) {
                handleResetPassword(userId, password);
            } else {
                boolean proceed = false;
                // The send-link path checks only the user id, so it reaches handleLogin with
                // whatever is in the password field, often empty.
                if (v == sendLinkToLogin) {
                    proceed = validateForToken(LoginParameters.getUrl(),
                            userId,
                            LoginParameters.getADSDomain(),
                            LoginParameters.getCompany());
                } else {
                    // The "SSO" tag set by onActivityResult skips validation once. Clearing the
                    // tag makes the next manual tap validate again.
                    if ("SSO".equals(loginButton.getTag())) {
                        proceed = true;
                        loginButton.setTag(null);
                    } else {
                        proceed = validate(LoginParameters.getUrl(),
                                userId,
                                password,
                                LoginParameters.getADSDomain(),
                                LoginParameters.getCompany());
                    }
                }
                // A failed check has already set a field error and moved focus, so the click ends
                // here.
                if (!proceed) return;

                // handleLogin picks the local or the worker path from the login mode and from
                // whether the password is empty.
                handleLogin(LoginParameters.getUrl(),
                        userId,
                        password,
                        LoginParameters.getADSDomain(),
                        LoginParameters.getCompany());
            }
        } else if (v == options) {
            v.showContextMenu();
        }
    }

    /**
     * On request code 100 with RESULT_OK, the token comes from TokenHelper. If it is present, it
     * is stored as the JWT, and a programmatic click runs onClick with the SSO tag, which skips
     * field validation. An empty or null token shows an error dialog instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (Strings.isNullOrEmpty(TokenHelper.getToken())) {
                showInfo(true, "Unable to login");
            } else {
                LoginParameters.setJwtToken(TokenHelper.getToken());
                loginButton.setTag("SSO");
                loginButton.performClick();
            }
        }

    }

    /**
     * Saves the current text of the user id field under "USER_ID", or an empty string when the
     * text is null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("USER_ID", (userIdEditText.getText() == null) ? "" :
                userIdEditText.getText().toString());

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Handles the options menu. A login type item stores the new type and rebuilds the form,
     * forgot password switches the mode and requests a reset, and clear data resets the app after
     * confirmation.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedItemId = item.getItemId();
        MessageHelper messageHelper = MessageHelper.getInstance();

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

            case MENU_ITEM_EMAIL_LOGIN:
                LoginParameters.setCurrentLoginType(LoginParameters.LOGIN_TYPE.EMAIL);
                resetLayout();
                return true;

            case MENU_ITEM_SAML2_LOGIN:
                LoginParameters.setCurrentLoginType(LoginParameters.LOGIN_TYPE.SAML2);
                resetLayout();
                return true;

            // The mode has to change before handleForgotPassword runs, because that method's
            // success handler calls resetLayout, which then shows the token and new-password form.
            case MENU_ITEM_FORGOT_PASSWORD:
                LoginParameters.setLoginMode(LoginParameters.LOGIN_MODE
                        .CYNODEX_ID_FORGOT_PASSWORD_REAUTH);
                handleForgotPassword();
                return true;

            // Counts pending outbox objects before a reset. A read failure shows a toast and
            // returns false without resetting anything.
            case MENU_ITEM_CLEAR_DATA:
                int outbox = 0;
                try {
                    OutObject[] outObject = Outbox.getInstance().getOutObjects();
                    if (outObject != null) {
                        outbox = outObject.length;
                    }
                } catch (DBException dbException) {
                    Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(),
                            "GettingOutboxObject",
                            dbException.getMessage());
                    displayToast(messageHelper.getValue("UNABLE_TO_READ_OUTBOX"));
                    return false;
                }

                // With pending outbox items, a warning comes first. OK just closes the dialog, and
                // CONTINUE moves on to the reset confirmation. With an empty outbox, the
                // confirmation appears directly.
                if (outbox > 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(LoginLocalActivity.this)
                            .create();
                    alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_ALERT_TITLE"));
                    alertDialog.setMessage(messageHelper.getValue("INFO_APPLICATION_RESET_ERROR"));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, messageHelper.getValue
                            ("LOGIN_ACTIVITY_DIALOG_BUTTON_OK"), new DialogInterface.OnClickListener
                            () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Do nothing
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, messageHelper.getValue
                            ("CONTINUE"), new DialogInterface.OnClickListener
                            () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getConfirmationDialogReset();
                        }
                    });
                    alertDialog.show();
                    // AlertDialog buttons exist only after show(), so their colors are set
                    // afterwards, and the null checks guard the lookup.
                    Button buttonPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                    if (buttonPositive != null) {
                        buttonPositive.setTextColor(UITheme.getColorPrimary());
                    }

                    Button buttonNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (buttonNegative != null) {
                        buttonNegative.setTextColor(UITheme.getColorPrimary());
                    }
                } else {
                    getConfirmationDialogReset();
                }
                return true;
        }
        return false;
    }

    /**
     * Builds the menu from the login mode. Local auth offers forgot password and clear data.
     * Forgot-password reauth hides the options and send-link controls and adds no items. Any other
     * mode lists the login types.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MessageHelper messageHelper = MessageHelper.getInstance();
        menu.setHeaderTitle(messageHelper.getValue("LOGIN_ACTIVITY_OPTIONS"));

        LoginParameters.LOGIN_MODE loginMode = LoginParameters.getLoginMode();

        switch (loginMode) {
            case CYNODEX_ID_LOCAL_AUTH:
                menu.add(0, MENU_ITEM_FORGOT_PASSWORD, 0, messageHelper.getValue
                        ("LOGIN_ACTIVITY_FORGOT_PASSWORD"));
                menu.add(0, MENU_ITEM_CLEAR_DATA, 0, messageHelper.getValue
                        ("LOGIN_ACTIVITY_CLEAR_DATA"));
                break;

            case CYNODEX_ID_FORGOT_PASSWORD_REAUTH:
                options.setVisibility(View.GONE);
                sendLinkToLogin.setVisibility(View.GONE);
                break;

            default:
                // Replaces the header title set above with the login-types title.
                menu.setHeaderTitle(messageHelper.getValue("LOGIN_ACTIVITY_OPTIONS_LOGIN_TYPES_TITLE"));
                setMenuItems(menu);
        }
    }

    /**
     * Adds one item for each configured login type and checks only the current one. SAML2 has no
     * case here, so it adds no item.
     */
    private void setMenuItems(ContextMenu menu) {
        LoginParameters.LOGIN_TYPE loginTypes[] = LoginParameters.getLoginTypes();

        // With fewer than two login types there is nothing to switch between, so the menu gets no
        // items.
        if (loginTypes == null || loginTypes.length < 2) {
            return;
        }

        LoginParameters.LOGIN_TYPE currentloginType = LoginParameters.getCurrentLoginType();
        MessageHelper messageHelper = MessageHelper.getInstance();

        for (LoginParameters.LOGIN_TYPE loginType : loginTypes) {
            switch (loginType) {

                case CYNODEX_ID:
                    MenuItem loginWithCynodexId = menu.add(0, MENU_ITEM_CYNODEX_ID_LOGIN, 0,
                            messageHelper.getValue("LOGIN_ACTIVITY_LOGIN_TYPE_CYNODEX_ID"));
                    if (currentloginType == LoginParameters.LOGIN_TYPE.CYNODEX_ID) {
                        loginWithCynodexId.setCheckable(true);
                        loginWithCynodexId.setChecked(true);
                    }
                    break;

                case ADS:
                    MenuItem loginWithADS = menu.add(0, MENU_ITEM_ADS_LOGIN, 0,
                            messageHelper.getValue("LOGIN_ACTIVITY_LOGIN_TYPE_ADS"));
                    if (currentloginType == LoginParameters.LOGIN_TYPE.ADS) {
                        loginWithADS.setCheckable(true);
                        loginWithADS.setChecked(true);
                    }
                    break;

                case SAP:
                    MenuItem loginWithSAP = menu.add(0, MENU_ITEM_SAP_LOGIN, 0,
                            messageHelper.getValue("LOGIN_ACTIVITY_LOGIN_TYPE_SAP"));
                    if (currentloginType == LoginParameters.LOGIN_TYPE.SAP) {
                        loginWithSAP.setCheckable(true);
                        loginWithSAP.setChecked(true);
                    }
                    break;

                case EMAIL:
                    MenuItem loginWithEmail = menu.add(0, MENU_ITEM_EMAIL_LOGIN, 0,
                            messageHelper.getValue("LOGIN_ACTIVITY_LOGIN_TYPE_EMAIL"));
                    if (currentloginType == LoginParameters.LOGIN_TYPE.EMAIL) {
                        loginWithEmail.setCheckable(true);
                        loginWithEmail.setChecked(true);
                    }
                    break;
            }
        }
    }

    /**
     * Worker body for authenticate-and-activate. It calls AuthenticationService off the UI thread,
     * may block while the user picks a frontend id, and posts every view change back through
     * runOnUiThread.
     */
    private class AuthenticateAndActivateThread implements Runnable {
        /**
         * Set by cancel() from the UI thread and read only after each service call returns. A
         * cancelled attempt still finishes its network call, but its result is dropped.
         */
        private boolean cancelled = false;
        private LoginLocalActivity loginActivity;
        /**
         * Used by this worker and by the dialogs it posts.
         */
        MessageHelper messageHelper = MessageHelper.getInstance();
        private Thread t;
        /**
         * Written by the pick dialog's click handler on the UI thread and returned by
         * getUserPickedId after the wait ends. It stays null when no item was clicked.
         */
        private String customDeviceId = null;
        /**
         * Kept as a field so the UI runnable in handleAuthenticationResponse can read the final
         * message.
         */
        private String errorMessage = null;

        public AuthenticateAndActivateThread(LoginLocalActivity loginActivity) {
            this.loginActivity = loginActivity;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * The first call either succeeds with an AuthenticationResponse or returns a
         * MultipleFrontendUsersResponse listing the frontend ids mapped to this device. In the
         * second case, the chosen id is stored as the device id and the call is repeated once.
         */
        @Override
        public void run() {
            //sending FEID call, this will either be successful or it will return all FEIds
            final IAuthenticationResponse authenticationResponse = AuthenticationService
                    .authenticateAndActivate(loginActivity.getApplicationContext());
            if (authenticationResponse instanceof AuthenticationResponse) {
                //Success - AuthResponse
                if (!cancelled) {
                    handleAuthenticationResponse((AuthenticationResponse) authenticationResponse);
                }
            } else {
                //Multiple FEIds - MultipleFrontendUsersResponse
                String[] frontendIdStrings = null;
                // Any response that is not an AuthenticationResponse is treated as the
                // multiple-frontend-id kind.
                MultipleFrontendUsersResponse multipleFrontendUsersResponse =
                        (MultipleFrontendUsersResponse)
                                authenticationResponse;
                // Copies the Vector into an array so it can feed both the ArrayAdapter and
                // builder.setItems.
                Vector<String> frontendIds =
                        multipleFrontendUsersResponse.getFrontendIds();
                int size = frontendIds.size();
                frontendIdStrings = new String[size];
                // convert vector to array
                for (int i = 0; i < size; i++) {
                    frontendIdStrings[i] = frontendIds.elementAt(i);
                }
                final String[] finalFrontendIdStrings = frontendIdStrings;
                //show popup to pick FEId from frontendIdStrings
                String customDeviceId = getUserPickedId(finalFrontendIdStrings);

                // An interrupt during the wait, such as a cancel tap, returns null here, so the
                // worker logs the error and ends without a second call.
                if (customDeviceId == null || customDeviceId.length() == 0) {
                    Logger.log(Logger.LEVEL_ERROR, "", "", messageHelper.getValue
                            ("CUSTOM_ID_NOT_PICKED"));
                    return;
                }
                // The device id must be set before the repeat call so that the call uses the
                // chosen frontend id.
                LoginParameters.setDeviceId(customDeviceId);

                // The second response is cast straight to AuthenticationResponse.
                AuthenticationResponse authenticationResponseAfterSendingFEId =
                        (AuthenticationResponse) AuthenticationService
                                .authenticateAndActivate(loginActivity.getApplicationContext());

                if (!cancelled) {
                    handleAuthenticationResponse(authenticationResponseAfterSendingFEId);
                }
            }
        }

        /**
         * Routes the final response by login mode. Local auth and auth-activate both either open
         * WaitingForTokenActivity or report a failure, and auth-activate can also finish login
         * through the listener.
         */
        private void handleAuthenticationResponse(AuthenticationResponse authenticationResponse) {
            final LoginListener loginListener = LoginParameters.getLoginListener();

            switch (LoginParameters.getLoginMode()) {
                case CYNODEX_ID_LOCAL_AUTH:

                    // Local auth success hands off to WaitingForTokenActivity and closes this
                    // screen. Failure restores the login button and shows the server's message.
                    if (IAuthenticationResponse.RESPONSE_STATUS.SUCCESS == authenticationResponse.getResponseStatus()) {
                        startActivity(new Intent(loginActivity, WaitingForTokenActivity.class));
                        loginActivity.finish();
                    } else {
                        final String error = authenticationResponse.getMessage();
                        // View changes are posted to the UI thread because this method runs on the
                        // worker. Inside this inner class, showInfo resolves to the worker's own
                        // non-cancellable dialog, not the activity's.
                        loginActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginButton.setText(messageHelper.getValue
                                        ("LOGIN_ACTIVITY_LOGIN"));
                                loginButton.removeDrawable();
                                loginButton.stop();
                                loginButton.setBackgroundColor(UITheme.getColorPrimary());
                                loginButton.setEnabled(true);

                                showInfo(true, error);
                            }
                        });

                        // The listener is called from the worker thread, not the UI thread.
                        if (loginListener != null) {
                            loginListener.loginFailure(error);
                        }
                    }

                    break;

                // For auth-activate, a SUCCESS whose message is "MESSAGE_SUBTYPE_GET_LOGIN_TOKEN"
                // still needs a login token, so it goes to WaitingForTokenActivity. Any other
                // SUCCESS completes the login.
                case CYNODEX_ID_AUTH_ACTIVATE:
                    switch (authenticationResponse.getResponseStatus()) {

                        case SUCCESS:
                            if ("MESSAGE_SUBTYPE_GET_LOGIN_TOKEN".equals(
                                    authenticationResponse.getMessage())) {
                                startActivity(new Intent(loginActivity,
                                        WaitingForTokenActivity.class));
                                loginActivity.finish();
                            } else {
                                // Nothing happens unless a listener exists. With a listener, login
                                // is marked successful, the screen closes unless the login screen
                                // type is CUSTOM, the in-memory passwords are cleared, and then
                                // the listener is told.
                                loginActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loginListener != null) {
                                            AuthenticationService.setLoginSuccessful();
                                            if (!LoginParameters.getLoginScreenType().equals
                                                    (LoginParameters.LOGIN_SCREEN_TYPE.CUSTOM)) {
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

                        // Every non-success status ends here.
                        default:
                            errorMessage = authenticationResponse.getMessage();
                            // With no server message, three localized messages are joined into
                            // one, with nothing between them, to form the error.
                            if (errorMessage == null || errorMessage.length() == 0) {
                                errorMessage = messageHelper.getValue
                                        ("LOGIN_ACTIVITY_CANNOT_AUTHENTICATE") +
                                        messageHelper.getValue("LOGIN_ACTIVITY_CONTACT_ADMINISTRATOR") +
                                        messageHelper.getValue("LOGIN_ACTIVITY_NO_VALID_ERROR");
                            }

                            loginActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginButton.setText(messageHelper.getValue
                                            ("LOGIN_ACTIVITY_LOGIN"));
                                    loginButton.removeDrawable();
                                    loginButton.stop();
                                    loginButton.setBackgroundColor(UITheme.getColorPrimary());
                                    loginButton.setEnabled(true);

                                    showInfo(true, errorMessage);
                                }
                            });

                            // Reports the failure to the listener from the worker thread.
                            if (loginListener != null) {
                                loginListener.authenticateAndActivationFailure(errorMessage);
                            }
                            break;
                    }

                    break;
            }
        }

        /**
         * If Physical device is mapped to multiple custom ids, then this method is called to get user
         * to pick an id from the list of id that are returned during login.
         *
         * @return The custom device id picked by user from list of custom ids provided to user,
         * null if user hasn't picked an custom id.
         */
        public String getUserPickedId(final String frontendIdStrings[]) {

            // The worker thread itself is the monitor for the hand-off. The dialog's click handler
            // notifies it, and the wait below blocks until then.
            final Thread dialogThread = Thread.currentThread();
            // The dialog is built and shown on the UI thread, while this worker continues to the
            // wait.
            loginActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity);
                    builder.setTitle(messageHelper.getValue("PICK_DEVICE"));

                    final LinearLayout layout = new LinearLayout(loginActivity);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    final ListView listView = new ListView(loginActivity);

                    TextView label = new TextView(loginActivity);
                    label.setText(messageHelper.getValue("MULTIPLE_IDS_HAVE_BEEEN_MAPPED"));
                    label.setPadding(UIStyle.dp16, UIStyle.dp16, UIStyle.dp16, UIStyle.dp16);
                    // The label and list view are built, but only the label is added to the
                    // layout. The selectable ids come from setItems below.
                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(loginActivity,
                            android.R.layout.simple_spinner_dropdown_item, frontendIdStrings);

                    listView.setAdapter(adapter);

                    layout.addView(label);


                    builder.setView(layout);
                    // setItems both lists the ids and closes the dialog on a click, and the dialog
                    // can't be cancelled, so a click is the only way it closes.
                    builder.setItems(frontendIdStrings, new
                            DialogInterface.OnClickListener() {
                                /**
                                 * This method will be invoked when an item in the dialog is
                                 * clicked.
                                 *
                                 * @param dialog The dialog that received the click.
                                 * @param which  The position of the item clicked.
                                 */
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String id = frontendIdStrings[which];
                                    // Keeps the text that starts two characters after the first
                                    // colon. For example, "Device: ABC123" has its colon at index
                                    // 6, and substring(8) gives "ABC123". With no colon, indexOf
                                    // returns -1 and only the first character is dropped.
                                    int indexOfSeparator = id.indexOf(":");
                                    customDeviceId = id.substring(indexOfSeparator + 2);

                                    // Notifying under the same monitor wakes the worker waiting
                                    // below.
                                    synchronized (dialogThread) {
                                        dialogThread.notify();
                                    }
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.setCancelable(false);
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                }
            });
            // Blocks the worker until the user picks an id. An interrupt, for example from a
            // cancel tap, also ends the wait and is swallowed, and the method then returns the
            // still-null field.
            synchronized (dialogThread) {
                try {
                    dialogThread.wait();
                } catch (InterruptedException ie) {
                    //do nothing here
                }
            }
            return customDeviceId;
        }


        /**
         * Error dialog used by the worker's posted runnables. It can't be dismissed by back or
         * outside taps, only by OK, and errors get the alert title.
         */
        private AlertDialog showInfo(boolean isError, String message) {
            AlertDialog alertDialog = new AlertDialog.Builder(loginActivity).create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);

            if (isError) {
                alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_ALERT_TITLE"));
            } else {
                alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_TITLE"));
            }
            alertDialog.setMessage(message);

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, messageHelper.getValue
                    ("LOGIN_ACTIVITY_DIALOG_BUTTON_OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.show();
            Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(UITheme.getColorPrimary());
            }

            return alertDialog;
        }
    }

    /**
     * Sends the token and the new password on a background thread. Only an AuthenticationResponse
     * result shows its message in a dialog, posted to the UI thread.
     */
    private void handleResetPassword(final String forgotToken, final String newPassword) {
        Thread resetThread = new Thread(new Runnable() {

            @Override
            public void run() {
                final IAuthenticationResponse authenticationResponse =
                        AuthenticationService.resetPassword(forgotToken, newPassword);

                if (authenticationResponse instanceof AuthenticationResponse) {
                    //Success
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInfo(false,
                                    ((AuthenticationResponse) authenticationResponse).getMessage());
                        }
                    });
                }
            }
        });
        resetThread.start();
    }

    /**
     * Activity-level message dialog. Both branches use the same title, and the OK color is set
     * after show() because the button exists only then.
     */
    private AlertDialog showInfo(boolean isError, String message) {
        MessageHelper messageHelper = MessageHelper.getInstance();
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        if (isError) {
            alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_TITLE"));
        } else {
            alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_TITLE"));
        }
        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, messageHelper.getValue
                ("LOGIN_ACTIVITY_DIALOG_BUTTON_OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(UITheme.getColorPrimary());

        return alertDialog;
    }

    /**
     * Locks the form while a login runs. Removing the click listeners, and not only disabling the
     * views, stops the options menu and the send-link path from starting another request.
     */
    private void disableAllFields() {
        userIdEditText.setEnabled(false);
        passwordEditText.setEnabled(false);
        options.setEnabled(false);
        options.setOnClickListener(null);
        sendLinkToLogin.setEnabled(false);
        sendLinkToLogin.setOnClickListener(null);
    }

    /**
     * Reverses disableAllFields, reattaches this activity as the login button's listener, and
     * restores its styled background. It runs when a cancel tap is handled or when the button's
     * progress animation finishes.
     */
    public void enableAllFields() {
        userIdEditText.setEnabled(true);
        passwordEditText.setEnabled(true);
        options.setEnabled(true);
        options.setOnClickListener(this);
        sendLinkToLogin.setEnabled(true);
        sendLinkToLogin.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginButton.setBackground(UIStyle.getButtonBG());
    }

    /**
     * Stores the login inputs in LoginParameters, then, by login mode, checks locally, spins the
     * button, or starts the auth-and-activate worker.
     */
    private void handleLogin(String serverUrl, String userId, String password, String adsDomain,
                             String company) {
        MessageHelper messageHelper = MessageHelper.getInstance();
        String serverUrlToSend = serverUrl;
        String adsDomainToSend = adsDomain;
        String companyAliasToSend = company;
        // In local auth, the stored server url, ADS domain and company alias replace the values
        // passed in. If reading them throws, the passed values are kept.
        if (LoginParameters.getLoginMode() == LoginParameters.LOGIN_MODE.CYNODEX_ID_LOCAL_AUTH) {
            try {
                UserSettingsManager settingsManager = UserSettingsManager.getInstance();
                serverUrlToSend = settingsManager.getServerUrl();
                adsDomainToSend = settingsManager.getADSDomain();
                companyAliasToSend = settingsManager.getCompanyAlias();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The company alias, Cynodex user id and password are written for every login type. The
        // type-specific credentials follow.
        LoginParameters.setUrl(serverUrlToSend);
        LoginParameters.setCompany(companyAliasToSend);
        LoginParameters.setCynodexUserId(userId);
        LoginParameters.setCynodexPassword(password);

        // CYNODEX_ID and EMAIL store Cynodex id credentials, while ADS and SAP store ADS
        // credentials with the resolved domain. SAML2 matches no case and sets neither.
        LoginParameters.LOGIN_TYPE loginType = LoginParameters.getCurrentLoginType();
        switch (loginType) {

            case CYNODEX_ID:
            case EMAIL:
                LoginParameters.setCynodexIdCredentials(userId, password);
                break;

            case ADS:
            case SAP:
                LoginParameters.setADSCredentials(userId, password, adsDomainToSend);
                break;
        }

        LoginListener loginListener = LoginParameters.getLoginListener();

        switch (LoginParameters.getLoginMode()) {
            case CYNODEX_ID_LOCAL_AUTH:
                // Local auth with no password, as reached from the send-link path or when the
                // password field was hidden, falls back to the online auth-and-activate worker.
                // The button turns into a cancel control during the attempt.
                if (password == null || (password.isEmpty())) {
                    //1. change login button into progress wheel
                    loginButton.startRotate();
                    //2. disable all the fields
                    disableAllFields();
                    //3. change login button text to 'cancel'
                    loginButton.setText(messageHelper.getValue("LOGIN_ACTIVITY_CANCEL"));
                    loginButton.setOnAnimFinishListener(new ProgressButton.onAnimFinish() {
                        @Override
                        public void onFinish() {
                            enableAllFields();
                        }
                    });

                    // A new runnable and thread are made for each attempt, and both are kept so
                    // onClick can cancel them.
                    authenticateAndActivateThread = new AuthenticateAndActivateThread(this);
                    thread = new Thread(authenticateAndActivateThread);
                    thread.start();
                } else {
                    // With a password, the check runs locally and synchronously on the UI thread.
                    AuthenticationResponse authenticationResponse = AuthenticationService
                            .authenticateLocal(getApplicationContext());
                    if (IAuthenticationResponse.RESPONSE_STATUS.SUCCESS == authenticationResponse.getResponseStatus()) {
                        //Success:
                        if (loginListener != null) {
                            // On success the in-memory passwords are cleared and the listener is
                            // told, but only when a listener exists. The screen closes either way.
                            LoginParameters.setCynodexPassword(null);
                            LoginParameters.setADSPassword(null);
                            LoginParameters.setMD5Password(null);

                            AuthenticationService.setLoginSuccessful();
                            loginListener.loginSuccessful();
                        }

                        finish();
                    } else {
                        // runOnUiThread runs the dialog at once here, because this path is already
                        // on the UI thread.
                        final String error = authenticationResponse.getMessage();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showInfo(true, error);
                            }
                        });

                        if (loginListener != null) {
                            loginListener.loginFailure(error);
                        }
                    }
                }
                break;

            // Spins the button and locks the form with no cancel text. The login button's listener
            // is removed so it can't be tapped again, and the animation-finish callback restores
            // its color and the fields.
            case CYNODEX_ID_FORGOT_PASSWORD_REAUTH:
                //1. change login button into progress wheel
                loginButton.startRotate();
                //2. disable all the fields
                disableAllFields();
                //3. remove click listener from Login button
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

            // Auth-activate always goes through the background worker, with the button acting as
            // cancel.
            case CYNODEX_ID_AUTH_ACTIVATE:
                //1. change login button into progress wheel
                loginButton.startRotate();
                //2. disable all the fields
                disableAllFields();
                //3. change login button text to 'cancel'
                loginButton.setText(messageHelper.getValue("LOGIN_ACTIVITY_CANCEL"));
                loginButton.setOnAnimFinishListener(new ProgressButton.onAnimFinish() {
                    @Override
                    public void onFinish() {
                        enableAllFields();
                    }
                });
                //4. thread for auth&activate
                authenticateAndActivateThread = new AuthenticateAndActivateThread(this);
                thread = new Thread(authenticateAndActivateThread);
                thread.start();
                break;
        }
    }

    /**
     * Checks the fields for the current mode. It marks the first empty field with an error,
     * focuses it and returns false; passing fields have their error display turned off. Modes not
     * listed always pass.
     */
    private boolean validate(String serverUrl, String userId, String password, String adsDomain,
                             String company) {
        MessageHelper messageHelper = MessageHelper.getInstance();
        // Local auth and auth-activate need both an id and a password, while forgot-password
        // reauth needs only the id field, which holds the token there.
        switch (LoginParameters.getLoginMode()) {

            case CYNODEX_ID_LOCAL_AUTH:
                if (Strings.isNullOrEmpty(userId)) {
                    usernameLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_USER_ID"));
                    userIdEditText.requestFocus();
                    return false;
                }
                usernameLayout.setErrorEnabled(false);

                if (Strings.isNullOrEmpty(password)) {
                    passwordLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_PASSWORD"));
                    passwordEditText.requestFocus();
                    return false;
                }
                passwordLayout.setErrorEnabled(false);
                break;

            case CYNODEX_ID_FORGOT_PASSWORD_REAUTH:
                if (Strings.isNullOrEmpty(userId)) {
                    usernameLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_USER_ID"));
                    userIdEditText.requestFocus();
                    return false;
                }
                usernameLayout.setErrorEnabled(false);
                break;

            case CYNODEX_ID_AUTH_ACTIVATE:
                if (Strings.isNullOrEmpty(userId)) {
                    usernameLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_USER_ID"));
                    userIdEditText.requestFocus();
                    return false;
                }
                usernameLayout.setErrorEnabled(false);

                if (Strings.isNullOrEmpty(password)) {
                    passwordLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_PASSWORD"));
                    passwordEditText.requestFocus();
                    return false;
                }
                passwordLayout.setErrorEnabled(false);
                break;
        }
        return true;
    }

    /**
     * Check for the send-link path. In all three listed modes, only a non-empty user id is
     * required.
     */
    private boolean validateForToken(String serverUrl, String userId, String adsDomain, String
            company) {
        MessageHelper messageHelper = MessageHelper.getInstance();
        switch (LoginParameters.getLoginMode()) {

            case CYNODEX_ID_LOCAL_AUTH:
                if (Strings.isNullOrEmpty(userId)) {
                    usernameLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_USER_ID"));
                    userIdEditText.requestFocus();
                    return false;
                }
                usernameLayout.setErrorEnabled(false);
                break;

            case CYNODEX_ID_FORGOT_PASSWORD_REAUTH:
                if (Strings.isNullOrEmpty(userId)) {
                    usernameLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_USER_ID"));
                    userIdEditText.requestFocus();
                    return false;
                }
                usernameLayout.setErrorEnabled(false);
                break;

            case CYNODEX_ID_AUTH_ACTIVATE:
                if (Strings.isNullOrEmpty(userId)) {
                    usernameLayout.setError(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_USER_ID"));
                    userIdEditText.requestFocus();
                    return false;
                }
                usernameLayout.setErrorEnabled(false);
                break;
        }
        return true;
    }

    /**
     * Posts the toast to the UI thread, so it can be called from any thread.
     */
    protected void displayToast(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginLocalActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Requests a password-reset token on a background thread behind a progress dialog. The dialog
     * is hidden, and the result shown, only when an AuthenticationResponse comes back.
     */
    private void handleForgotPassword() {
        showOrHideProgress(true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final IAuthenticationResponse authenticationResponse =
                        AuthenticationService.forgotPassword();
                if (authenticationResponse instanceof AuthenticationResponse) {
                    //Success

                    showOrHideProgress(false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInfo(false,
                                    ((AuthenticationResponse) authenticationResponse).getMessage());
                            // resetLayout runs after the mode was switched to forgot-password
                            // reauth, so the form now asks for the token and the new password.
                            resetLayout();
                        }
                    });
                }

            }
        });

        thread.start();
    }

    /**
     * Runs on the UI thread. It always dismisses an existing dialog first, so at most one shows,
     * and it creates a new non-cancellable one only when status is true.
     */
    private void showOrHideProgress(final boolean status) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (!status) {
                    return;
                }

                MessageHelper messageHelper = MessageHelper.getInstance();
                progressDialog = new ProgressDialog(LoginLocalActivity.this);
                progressDialog.setTitle(messageHelper.getValue("WAIT_MESSAGE"));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        });
    }

    /**
     * Final reset confirmation. Cancelling just closes it, and OK wipes the app's data and starts
     * login again.
     */
    private void getConfirmationDialogReset() {
        MessageHelper messageHelper = MessageHelper.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginLocalActivity.this);
        builder.setCancelable(true);
        builder.setMessage(messageHelper.getValue("CONFIRMATION_RESET"));
        builder.setPositiveButton(messageHelper.getValue("OK"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The data is reset and this screen is closed before the new login starts.
                        // The login is given the application context from FrameworkHelper, not
                        // this finishing activity.
                        FrameworkHelper.resetApplication(true);
                        LoginLocalActivity.this.finish();

                        // Failures from the new login are only logged. This screen has already
                        // closed, so nothing is shown to the user.
                        try {
                            AuthenticationService.login(FrameworkHelper.getApplicationContext());
                        } catch (ApplicationException e) {
                            Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(),
                                    "getConfirmationDialogReset", e.getMessage());
                        } catch (DBException e) {
                            Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(),
                                    "getConfirmationDialogReset", e.getMessage());
                        } catch (Exception e) {
                            Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(),
                                    "getConfirmationDialogReset", "Exception caught: " +
                                            e.getMessage());
                        }
                    }
                });
        builder.setNegativeButton(messageHelper.getValue("CANCEL"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
