/*
 * Shows a five-minute countdown screen while the app waits for a login token, then signs the user
 * in with that token. onCreate builds the views, lays them out and starts the timer. A later
 * intent with an AUTHENTICATE extra calls handleLogin, which copies the token's fields into
 * LoginParameters and starts a worker thread chosen by login mode. The workers call
 * AuthenticationService off the UI thread and post dialog and timer changes back through
 * runOnUiThread. Timer expiry, the cancel button and the toolbar back arrow all go through
 * onBackPressed, which opens a login screen.
 */
package com.cynodex.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynodex.core.UserSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.logger.Logger;
import com.cynodex.login.AuthenticationResponse;
import com.cynodex.login.AuthenticationService;
import com.cynodex.login.IAuthenticationResponse;
import com.cynodex.login.LoginListener;
import com.cynodex.login.LoginParameters;
import com.cynodex.login.MultipleFrontendUsersResponse;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.TokenHelper;
import com.cynodex.utils.UITheme;
import com.cynodex.utils.uiutils.DonutProgress;

import java.util.Vector;

public class WaitingForTokenActivity extends AppCompatActivity {

    /**
     * Package-private and read by the worker runnables, which cancel it on the UI thread once
     * authentication ends, so the countdown cannot later fire onFinish and leave the screen.
     */
    CountDownTimer countDownTimer;
    private MessageHelper messageHelper = MessageHelper.getInstance();
    private TextView waitingMessageTextView;
    private AppCompatButton cancelButton;
    private DonutProgress countDownProgress;
    private Toolbar toolbar;
    /**
     * Holds this activity so the inner runnables and listeners can reach it without qualifying the
     * outer instance; it is set in onCreate before anything else reads it.
     */
    private WaitingForTokenActivity waitingForTokenActivity;
    /**
     * Built in initViews but only shown by handleLogin, and dismissed by whichever worker
     * finishes.
     */
    private ProgressDialog progressDialog;


    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before any view is built, because initViews reads UITheme colors
        // for the button and the progress ring.
        UITheme.applyTheme(this);
        waitingForTokenActivity = this;
        // initViews must come first: loadViews adds the fields it creates to the layout, and
        // startTimer's ticks write to countDownProgress.
        initViews();
        loadViews();
        startTimer();

    }

    private void initViews(){
        //Toolbar
        toolbar = UIStyle.getToolBar(this);
        setSupportActionBar(toolbar);
        // Add click listener for Back button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The button and every other view here are built in code rather than from a layout
        // resource, so their sizes come from UIStyle's dp constants.
        cancelButton = new AppCompatButton(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, UIStyle.dp48);
        params.setMargins(UIStyle.dp16, UIStyle.dp16, UIStyle.dp16, UIStyle.dp20);
        cancelButton.setLayoutParams(params);
        cancelButton.setBackgroundColor(UITheme.getColorPrimary());
        cancelButton.setTextColor(UITheme.getTextColor());
        cancelButton.setText(messageHelper.getValue("CANCEL"));
        cancelButton.setTypeface(null, Typeface.BOLD);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //Log size TextView
        this.waitingMessageTextView  =  UIStyle.getDetailLabelTextView(this);
        waitingMessageTextView.setTextSize(16);
        waitingMessageTextView.setLayoutParams(UIStyle.getLayoutParam());
        waitingMessageTextView.setPadding(UIStyle.dp16,UIStyle.dp16,UIStyle.dp16,UIStyle.dp20);
        waitingMessageTextView.setGravity(Gravity.CENTER);
        waitingMessageTextView.setText(messageHelper.getValue("WAITING_FOR_TOKEN"));

        // The ring's max of 300 matches the 300 seconds of the countdown in startTimer, so each
        // tick moves it by one unit.
        countDownProgress = new DonutProgress(this);
        // A 300 dp square: the raw 300 is scaled by the screen density to get pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (300.0f * UIStyle.getDensity()) ,(int) ( 300.0f * UIStyle.getDensity()));
        layoutParams.gravity = Gravity.CENTER;
        countDownProgress.setLayoutParams(layoutParams);
        countDownProgress.setFinishedStrokeWidth(UIStyle.dp8);
        countDownProgress.setFinishedStrokeColor(UITheme.getBackgroundColor());
        countDownProgress.setUnfinishedStrokeColor(UITheme.getColorPrimary());
        countDownProgress.setUnfinishedStrokeWidth(UIStyle.dp8);
        countDownProgress.setInnerBackgroundColor(Color.WHITE);
        // 270 degrees puts the start of the arc at the top of the ring.
        countDownProgress.setStartingDegree(270);
        countDownProgress.setInnerBottomTextSize(20.0f);
        countDownProgress.setTextColor(UITheme.getColorPrimary());
        countDownProgress.setTextSize(UIStyle.dp48);
        countDownProgress.setMax(300);
        // The ring starts full, and the first tick then sets progress from the elapsed time.
        countDownProgress.setProgress(300.0f);

        progressDialog = new ProgressDialog(waitingForTokenActivity);
        progressDialog.setTitle(messageHelper.getValue("AUTHENTICATING"));

        // The dialog cannot be dismissed by back or an outside touch, so it stays up until a
        // worker dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void loadViews(){
        LinearLayout homeLayout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        homeLayout.setLayoutParams(params);
        homeLayout.setOrientation(LinearLayout.VERTICAL);
        homeLayout.setBackgroundColor(Color.WHITE);
        // The views are stacked top to bottom in the order they are added: toolbar, message, ring,
        // cancel button.
        homeLayout.addView(toolbar);
        homeLayout.addView(waitingMessageTextView);
        homeLayout.addView(countDownProgress);
        homeLayout.addView(cancelButton);
        setContentView(homeLayout);
    }

    private void startTimer(){
        // The timer counts down 5 * 60 * 1000 = 300000 ms and ticks once per second.
        countDownTimer = new CountDownTimer(5 * 60 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

                countDownProgress.setText(getRemainingTimeText(millisUntilFinished));

                // Progress is elapsed seconds. With 299500 ms left, the long is cast to int and
                // divided by 1000, giving 299, so progress is 300 - 299 = 1.
                countDownProgress.setProgress( 300 - ((int)millisUntilFinished/1000));
            }

            public void onFinish() {
                // Clearing the token data on expiry means a token that arrives after the countdown
                // ends is no longer held.
                TokenHelper.setData(null);
                onBackPressed();
            }
        };
        countDownTimer.start();
    }

    /**
     * Reached from the toolbar arrow, the cancel button and timer expiry. It does not call super;
     * it opens a login screen and finishes this one.
     */
    @Override
    public void onBackPressed() {
        // The timer is cancelled first so it cannot fire onFinish and run this method a second
        // time after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        Intent intent;
        // Check the login mode
        if (LoginParameters.getLoginMode() == LoginParameters.LOGIN_MODE.CYNODEX_ID_LOCAL_AUTH) {
            intent = new Intent(this, LoginLocalActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        // FLAG_ACTIVITY_NEW_TASK is set on the intent that starts the login activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        waitingForTokenActivity.finish();

    }

    @Override
    public void onResume(){
        super.onResume();

    }

    /**
     * Reached when an intent is delivered to this running activity. Any non-null AUTHENTICATE
     * extra starts the login, whatever its value.
     */
    public void onNewIntent(Intent intent){
        String extra = intent.getStringExtra("AUTHENTICATE");
        if (extra != null) {
            handleLogin();
        }
    }


    /**
     * Turns milliseconds into whole minutes and seconds, dropping the remainder below one second.
     * For example, 125900 ms gives 125 seconds, so the result is "2 m 5 s".
     */
    private String getRemainingTimeText(long time) {
        long minCount = 0;
        long secCount = 0;
        long seconds = time / 1000;

        minCount = seconds/60;
        secCount = seconds%60;

        return "" + minCount + " m " + secCount + " s";
    }

    private void handleLogin() {
        // An absent or empty token skips authentication. The token data is cleared and an expiry
        // toast is shown, while the countdown keeps running.
        if(TokenHelper.getToken()!=null && !TokenHelper.getToken().isEmpty()){
            // Clearing these static references keeps AuthenticationService from driving another
            // login screen or its progress button during this token login.
            AuthenticationService.loginActivity = null;
            AuthenticationService.progressButton = null;
            LoginParameters.setUrl(TokenHelper.getUMP());
            LoginParameters.setCompany(TokenHelper.getCompany());
            LoginParameters.setCynodexUserId(TokenHelper.getEmail());
            // The token replaces the password. Each stored password is set to null so stale
            // credentials are not sent with the token identity.
            LoginParameters.setCynodexPassword(null);

            // The token's email becomes the user id for the current login type. For SAP and ADS,
            // the domain is only overwritten when the token carries a non-empty one.
            switch(LoginParameters.getCurrentLoginType()) {
                case CYNODEX_ID:
                case EMAIL:
                    LoginParameters.setCynodexIdCredentials(TokenHelper.getEmail(), null);
                    break;
                case SAP:
                case ADS:
                    LoginParameters.setADSUserId(TokenHelper.getEmail());
                    LoginParameters.setADSPassword(null);
                    if (TokenHelper.getDomain() != null && !TokenHelper.getDomain().isEmpty()) {
                        LoginParameters.setADSDomain(TokenHelper.getDomain());
                    }
                    break;
            }

            // The dialog is posted to the UI thread before the worker starts, so it is visible
            // while the blocking network call runs.
            waitingForTokenActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });

            // For any login mode other than these two, no worker is started.
            switch (LoginParameters.getLoginMode()) {
                case CYNODEX_ID_LOCAL_AUTH:
                    Thread reAuthThread = new Thread(new ReAuthenticateThread());
                    reAuthThread.start();
                    break;
                case CYNODEX_ID_AUTH_ACTIVATE:
                    Thread authActThread = new Thread(new AuthenticateAndActivateThread());
                    authActThread.start();
                    break;
                default:
                    break;
            }

        }else{
            TokenHelper.setData(null);
            Toast.makeText(this,messageHelper.getValue("TOKEN_EXPIRED"), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Runs authenticate-and-activate on a background thread. When the server answers with several
     * front-end users for the device, it also blocks that thread until the user picks one.
     */
    private class AuthenticateAndActivateThread implements Runnable {
        /**
         * Checked before each response is handled; when set, the result of the call is dropped
         * without updating the UI or the listener.
         */
        private boolean cancelled = false;
        MessageHelper messageHelper = MessageHelper.getInstance();
        private String customDeviceId = null;
        private String errorMessage = null;

        public void cancel() {
            cancelled = true;
        }

        public void run() {
            IAuthenticationResponse iAuthenticationResponse = AuthenticationService.authenticateAndActivate(waitingForTokenActivity.getApplicationContext());

            // Any response that is not an AuthenticationResponse is cast to
            // MultipleFrontendUsersResponse, so only these two kinds are handled.
            if (iAuthenticationResponse instanceof AuthenticationResponse) {
                AuthenticationResponse authenticationResponse = (AuthenticationResponse) iAuthenticationResponse;

                if (!cancelled)
                    handleAuthenticationResponse(authenticationResponse);
            } else {
                // Multiple frontend users mapped to this device id.
                // Should be chosen by the user

                String[] frontendIds = null;

                MultipleFrontendUsersResponse multipleFrontendUsersResponse = (MultipleFrontendUsersResponse) iAuthenticationResponse;
                Vector<String> fidStrings = multipleFrontendUsersResponse.getFrontendIds();

                // The vector's ids are copied into an array because both the dialog's adapter and
                // setItems take a String array.
                int size = fidStrings.size();
                frontendIds = new String[size];

                for (int i = 0; i < size; i++) {
                    frontendIds[i] = fidStrings.elementAt(i);
                }

                final String[] finalFrontendIds = frontendIds;

                // This call blocks the worker until the user taps an entry in the dialog.
                final String customDeviceId = getUserPickedId(finalFrontendIds);

                if (customDeviceId == null || customDeviceId.length() == 0) {
                    Logger.log(Logger.LEVEL_ERROR, "", "", messageHelper.getValue("CUSTOM_ID_NOT_PICKED"));
                } else {
                    // The picked id is stored as the device id so the second
                    // authenticateAndActivate call sends it; that call's result is cast straight
                    // to AuthenticationResponse.
                    LoginParameters.setDeviceId(customDeviceId);

                    // Again send the request with user picked custom device id
                    AuthenticationResponse authenticationResponseAfterSendingFEId = (AuthenticationResponse) AuthenticationService.authenticateAndActivate(waitingForTokenActivity.getApplicationContext());

                    if (!cancelled)
                        handleAuthenticationResponse(authenticationResponseAfterSendingFEId);
                }


            }
        }

        /**
         * Both outcomes do their UI work through runOnUiThread, since this method runs on the
         * worker thread.
         */
        private void handleAuthenticationResponse(final AuthenticationResponse authenticationResponse) {
            LoginListener loginListener = LoginParameters.getLoginListener();
            switch (authenticationResponse.getResponseStatus()) {
                case SUCCESS: {

                    waitingForTokenActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if(countDownTimer!=null){
                                countDownTimer.cancel();
                            }

                            // The success steps, including finishing this activity, only run when
                            // a listener is registered. With a CUSTOM login screen type the
                            // activity is left open.
                            if (loginListener != null) {
                                AuthenticationService.setLoginSuccessful();
                                if(!LoginParameters.getLoginScreenType().equals(LoginParameters.LOGIN_SCREEN_TYPE.CUSTOM)){
                                    waitingForTokenActivity.finish();
                                }
                                LoginParameters.setCynodexPassword(null);
                                LoginParameters.setADSPassword(null);
                                LoginParameters.setMD5Password(null);
                                loginListener.authenticateAndActivationSuccessful();
                            }

                        }
                    });

                    break;
                }

                default:
                    // Kept in a field so the UI runnable below can read it. An empty server
                    // message falls back to three message-helper strings joined together.
                    errorMessage = authenticationResponse.getMessage();
                    if (errorMessage == null || errorMessage.length() == 0) {
                        errorMessage = messageHelper.getValue("LOGIN_ACTIVITY_CANNOT_AUTHENTICATE") + messageHelper.getValue("LOGIN_ACTIVITY_CONTACT_ADMINISTRATOR") + messageHelper.getValue("LOGIN_ACTIVITY_NO_VALID_ERROR");
                    }

                    waitingForTokenActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            progressDialog.dismiss();
                            if(countDownTimer!=null){
                                countDownTimer.cancel();
                            }
                            showInfo(true, errorMessage);
                        }
                    });

                    // The failure callback runs on the worker thread, not on the UI thread.
                    if (loginListener != null) {
                        loginListener.authenticateAndActivationFailure(errorMessage);
                    }
            }
        }

        /**
         * Hands the dialog to the UI thread, then waits on the current thread's own monitor until
         * the tap handler calls notify on it. Returns the field set by that handler.
         */
        private String getUserPickedId(final String[] frontendIdStrings) {
            final Thread dialogThread = Thread.currentThread();
            waitingForTokenActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(waitingForTokenActivity);
                    builder.setTitle(messageHelper.getValue("PICK_DEVICE"));
                    LinearLayout layout = new LinearLayout(waitingForTokenActivity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    ListView lv = new ListView(waitingForTokenActivity);
                    TextView label = new TextView(waitingForTokenActivity);
                    label.setText(messageHelper.getValue("MULTIPLE_IDS_HAVE_BEEEN_MAPPED"));
                    label.setPadding(UIStyle.dp16, UIStyle.dp16, UIStyle.dp16, UIStyle.dp16);
                    // The adapter is set on a ListView that is never added to the layout; the list
                    // the user sees comes from setItems below.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(waitingForTokenActivity, android.R.layout.simple_spinner_dropdown_item, frontendIdStrings);
                    lv.setAdapter(adapter);
                    layout.addView(label);
                    builder.setView(layout);
                    builder.setItems(frontendIdStrings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String id = frontendIdStrings[which];
                            // Keeps the text that starts two characters after the first colon. For
                            // "Name: abc12" the colon is at index 4, so substring(6) gives
                            // "abc12". With no colon, indexOf returns -1 and substring(1) just
                            // drops the first character.
                            int index = id.indexOf(":");
                            customDeviceId = id.substring(index + 2);
                            synchronized (dialogThread) {
                                dialogThread.notify();
                            }
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    // The dialog cannot be cancelled, so the only way to wake the waiting worker
                    // is to tap an entry.
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }

            });
            synchronized (dialogThread) {
                try {
                    // An interrupt ends the wait early, and the field may then still be null,
                    // which the caller logs as no id picked.
                    dialogThread.wait();
                } catch (InterruptedException ie) {
                }
            }
            return customDeviceId;
        }
    }

    /**
     * Re-authenticates the locally stored user with the token on a background thread.
     */
    private class ReAuthenticateThread implements Runnable {
        private String userId;
        /**
         * The constructor runs on the thread that creates this object, so the settings read
         * happens there, not in run. On DBException, userId stays null and is passed as null.
         */
        public ReAuthenticateThread() {
            try {
                userId = UserSettingsManager.getInstance().getEmail();
            } catch (DBException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            AuthenticationResponse authenticationResponse = AuthenticationService.reAuthenticate(waitingForTokenActivity.getApplicationContext(), userId, null);
            String message = authenticationResponse.getMessage();
            LoginListener loginListener = LoginParameters.getLoginListener();

            if (IAuthenticationResponse.RESPONSE_STATUS.SUCCESS == authenticationResponse.getResponseStatus()) {

                waitingForTokenActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if(countDownTimer!=null){
                            countDownTimer.cancel();
                        }
                        if (loginListener != null) {
                            AuthenticationService.setLoginSuccessful();

                            LoginParameters.setCynodexPassword(null);
                            LoginParameters.setADSPassword(null);
                            LoginParameters.setMD5Password(null);
                            loginListener.loginSuccessful();
                        }
                        // On success this activity finishes even when no listener is registered,
                        // unlike the activate path.
                        waitingForTokenActivity.finish();
                    }
                });
            } else {

                String errorMessage;
                if (message != null && message.length() != 0) {
                    errorMessage = message;
                } else {
                    errorMessage = messageHelper.getValue("LOGIN_ACTIVITY_CANNOT_AUTHENTICATE") + messageHelper.getValue("LOGIN_ACTIVITY_CONTACT_ADMINISTRATOR") + messageHelper.getValue("LOGIN_ACTIVITY_NO_VALID_ERROR");
                }

                waitingForTokenActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        progressDialog.dismiss();
                        if(countDownTimer!=null){
                            countDownTimer.cancel();
                        }
                        // The error dialog's OK button clears the token data and finishes the
                        // activity.
                        showInfo(true, errorMessage);
                    }
                });

                if (loginListener != null) {
                    loginListener.loginFailure(errorMessage);
                }

            }

        }
    }

    /**
     * Always shows the dialog and returns it. It cannot be cancelled, so OK is the only way out,
     * and it clears the token data and finishes this activity.
     */
    private AlertDialog showInfo(boolean isError,String message){
        AlertDialog alertDialog = new AlertDialog.Builder(waitingForTokenActivity).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        if(isError){
            alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_ALERT_TITLE"));
        }else{
            alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_TITLE"));
        }
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_BUTTON_OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Clear the token data
                TokenHelper.setData(null);
                dialog.dismiss();
                waitingForTokenActivity.finish();
            }
        });
        alertDialog.show();
        Button b;

        // getButton returns null until the dialog has been shown, so the button color is set after
        // show().
        if ((b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)) != null)
            b.setTextColor(UITheme.getColorPrimary());
        return alertDialog;
    }
}
