/*
 * Shows a server-supplied error message, read from the shared Context store, and guides the user's
 * recovery from it. onCreate builds a layout holding only the toolbar. It then shows a waiting
 * dialog when ServerErrors reports pending email verification, or otherwise an alert whose OK
 * button does one of three things, depending on ServerErrors flags: closes the screen, opens a
 * new-password prompt, or resets the application. A submitted password is re-authenticated on a
 * background PasswordThread. Success refreshes LoginParameters, notifies the login listener,
 * unlocks the outbox and restarts the data sender, while failure returns to the alert.
 */
package com.cynodex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.common.base.Strings;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.logger.Logger;
import com.cynodex.login.AuthenticationResponse;
import com.cynodex.login.AuthenticationService;
import com.cynodex.login.IAuthenticationResponse;
import com.cynodex.login.LoginListener;
import com.cynodex.login.LoginParameters;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.sync.out.DataSender;
import com.cynodex.sync.out.Outbox;
import com.cynodex.sync.out.ServerErrors;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.Context;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.UIConstants;
import com.cynodex.utils.UITheme;
import com.cynodex.utils.uiutils.PasswordEditText;

public class ServerErrorMessageActivity extends AppCompatActivity
{
	/**
	 * Filled from the shared Context in onCreate and shown in whichever dialog onCreate picks.
	 */
	private String messageToDisplay="";
	protected static float density = 0.0f;
	private PasswordEditText passwordField = null;
	/**
	 * Set to this in onCreate and cleared in onDestroy, so it points at an instance only while
	 * that instance is alive.
	 */
	public static Activity activity;
	private MessageHelper messageHelper = MessageHelper.getInstance();
	/**
	 * Shared by showInfo and showUserInfo; each dismisses the tracked dialog before creating its
	 * own, so only one of them is held at a time.
	 */
	private android.support.v7.app.AlertDialog alertDialog = null;
	private ProgressDialog progressdialog = null;

	@Override
	@SuppressLint("NewApi") public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is added, so this runs before
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);	
		UITheme.applyTheme(this);
		activity = this;


		Toolbar toolbar = UIStyle.getToolBar(this);
		setSupportActionBar(toolbar);;
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		LinearLayout rootLinearLayout = new LinearLayout(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootLinearLayout.setLayoutParams(params);
		rootLinearLayout.setOrientation(LinearLayout.VERTICAL);
		rootLinearLayout.addView(toolbar);
		setContentView(rootLinearLayout);
		
		messageToDisplay = (String)Context.getInstance().get(com.cynodex.utils.UIConstants.MESSAGE_TO_DISPLAY);

		// onCreate already runs on the UI thread, so runOnUiThread runs this Runnable immediately
		// rather than posting it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ServerErrors.isWaitingEmailVerification()) {
					// The waiting dialog has no buttons and cannot be cancelled, so the user
					// cannot dismiss it from here.
					showEmailVerifyProgressDialog(messageToDisplay);
				} else {
					showInfo(messageToDisplay);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);  
   }
    
	private void showInfo(String message)
	{
		if(alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Server Error Message");
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, messageHelper.getValue("OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The message key is removed only when OK is pressed, so a screen recreated before
				// then reads the same message again.
				Context.getInstance().remove(UIConstants.MESSAGE_TO_DISPLAY);

				// The display-only flag is checked before the password-change flag; if neither is
				// set, the application is reset.
				if(ServerErrors.isDisplayMessageOnly()) {
					finish();
				} else if(ServerErrors.isPasswordChange()) {
					alertDialog.dismiss();
					getChangePasswordDialog();
				} else {
					// The listener is read before resetApplication runs and is notified only after
					// the reset and finish.
					NotificationListener notificationListener = SyncEngine.getInstance().getNotificationListener();
					FrameworkHelper.resetApplication(true);
					finish();
					if(notificationListener != null) {
						notificationListener.notifyApplicationReset();
					}
				}
			}
		});

		alertDialog.show();
	}
	
	private void showEmailVerifyProgressDialog(String message) {
		if(progressdialog != null) {
			progressdialog.dismiss();
			progressdialog = null;
		}
		
		progressdialog = new ProgressDialog(this);
		progressdialog.setTitle("Waiting...");
		progressdialog.setMessage(message);
		progressdialog.setCancelable(false);
		progressdialog.show();
	}

	/**
	 * Builds the new-password prompt. OK validates the input and starts PasswordThread, while
	 * Cancel shows an explanation whose OK closes the screen.
	 */
	@SuppressLint("NewApi") protected void getChangePasswordDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		passwordField = new PasswordEditText(this);
		
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder.setTitle("Enter new password");
		builder.setView(passwordField);
		builder.setPositiveButton(messageHelper.getValue("OK"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// If the settings read fails, userId stays null and is passed to reAuthenticate as
				// is.
				String userId = null;
				try {
					userId = UserSettingsManager.getInstance().getCynodexUserId();
				} catch (DBException e) {
					Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "onClick", "DBException:" + e.getMessage());
				}
				final String password = passwordField.getText().toString();
				// An empty entry goes back to showInfo; when the password-change flag is set,
				// pressing OK there reopens this prompt.
				if (Strings.isNullOrEmpty(password))
				{
					ServerErrorMessageActivity.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							showInfo("Enter valid password");
						}
					});
					return;
				}
				// Stored before authentication; on success it is replaced by the password read
				// back from UserSettingsManager.
				LoginParameters.setCynodexPassword(password);
				ProgressDialog activateProgressDialog = ProgressDialog.show(ServerErrorMessageActivity.this, "", messageHelper.getValue("LOGIN_ACTIVITY_WAIT"), true);
				activateProgressDialog.setCancelable(false);
				activateProgressDialog.setCanceledOnTouchOutside(false);
				// The network call runs off the UI thread, and the thread itself dismisses the
				// progress dialog.
				Thread passwordthread = new Thread(new PasswordThread(activateProgressDialog, userId, password));
				passwordthread.start();
			}
		});
		
		builder.setNegativeButton(messageHelper.getValue("CANCEL"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				showMsgToUser();
			}
		});
		final android.support.v7.app.AlertDialog alert = builder.create();
		Activity activity=alert.getOwnerActivity();
		if(activity!=null){
			builder.create().setOwnerActivity(null);
		}
		// AlertDialog creates its buttons only when shown, so the button colors are applied after
		// show.
		alert.show();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		if(button !=null)
			button.setTextColor(UITheme.getColorPrimary());
		Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		if(negativeButton !=null)
			negativeButton.setTextColor(UITheme.getDividerColor());
	}

	/**
	 * Re-authenticates one user with the typed password and reports the outcome through UI-thread
	 * dialogs and the LoginListener.
	 */
	class PasswordThread implements Runnable
	{
		private  String userId;
		private String password;
		private ProgressDialog activateProgressDialog;

		public PasswordThread(ProgressDialog activateProgressDialog, String userId, String password) {
			this.activateProgressDialog = activateProgressDialog;
			this.userId = userId;
			this.password = password;
		}

		@Override
		public void run() {
			// Gives this worker thread a Looper in case code called from it needs one.
			Looper.prepare();
			AuthenticationResponse authenticationResponse = AuthenticationService.reAuthenticate(LoginParameters.getContext(), userId, password);
			activateProgressDialog.dismiss();
			
			final String errorMessage = authenticationResponse.getMessage();
			final LoginListener loginListener = LoginParameters.getLoginListener();
			if(IAuthenticationResponse.RESPONSE_STATUS.SUCCESS == authenticationResponse.getResponseStatus())
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						 if (loginListener != null)
						 {
							 UserSettingsManager userSettingsManager = UserSettingsManager.getInstance();
							 try {
								 // After success, both password forms are reloaded from the stored
								 // settings; a DB failure is logged and login still proceeds.
								 LoginParameters.setCynodexPassword(userSettingsManager.getCynodexPassword());
								 LoginParameters.setMD5Password(userSettingsManager.getMD5Password());
							 } catch (DBException exception) {
								 Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "setCynodexPassword", "DBException:" + exception.getMessage());
							 }
							 AuthenticationService.setLoginSuccessful();
							 loginListener.loginSuccessful();
						 }
						 // The outbox is processed and the screen closed even when no login
						 // listener is registered.
						 processOutbox();
						 finish();
					}
				});
			}
			else
			{
				// A null or empty server message is replaced by three resource strings joined
				// directly, with no separator added.
				final String errorMessage_net = (errorMessage == null || errorMessage.length() == 0) ? messageHelper.getValue("LOGIN_ACTIVITY_CANNOT_AUTHENTICATE") + messageHelper.getValue("LOGIN_ACTIVITY_CONTACT_ADMINISTRATOR") + messageHelper.getValue("LOGIN_ACTIVITY_NO_VALID_ERROR") : errorMessage;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showInfo(errorMessage_net);
					}
				});
				if (loginListener != null)
				{
					// Called on the worker thread while showInfo is posted to the UI thread, so
					// the two may run in either order.
					loginListener.loginFailure(errorMessage_net);
				}
			}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Rebuilds the menu through onCreateOptionsMenu on each prepare; returning true lets the
		// menu be displayed.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		// Returns false even for home, so the selection is not reported as consumed.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back never closes the screen directly; it always reopens the password prompt.
		getChangePasswordDialog();
	}
	
	/**
	 * Unlocks every outbox object before starting the DataSender so that pending items can be sent
	 * after re-authentication.
	 */
	private void processOutbox() {
		Outbox outbox = Outbox.getInstance();
		outbox.unlockAllOutObject();
		
		DataSender dataSender = DataSender.getInstance();
		dataSender.start();
	}
	
	/**
	 * Show message to the user
	 */
	private void showMsgToUser() {
		// The Cancel path tells the user that the password must be reset before the outbox is
		// processed.
		final String infoMsg = messageHelper.getValue("RESET_PASSWORD_TO_PROCESS_OUTBOX");
		
		runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				showUserInfo(infoMsg);
			}
		});
	}

	/**
	 * Unlike showInfo, this alert's OK button always finishes the activity, whatever flags
	 * ServerErrors holds.
	 */
	private void showUserInfo(String message) {
		if(alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(messageHelper.getValue("ALERT_DIALOG_TITLE_INFO"));
		alertDialog.setMessage(message);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, messageHelper.getValue("OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ServerErrorMessageActivity.this.finish();
			}
		});

		alertDialog.show();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clears the static reference so it does not keep this destroyed activity alive.
		activity=null;;
	}
}
