package com.cynodex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cynodex.database.DBException;
import com.cynodex.fcm.RegisterToFCM;
import com.cynodex.logger.Logger;
import com.cynodex.login.AuthenticationService;
import com.cynodex.login.CynodexAccount;
import com.cynodex.login.LoginListener;
import com.cynodex.login.LoginParameters;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.DataStructure;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.OutObject;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.TokenHelper;

import java.util.List;
import java.util.Vector;

/**
 * The embedding app's start: it hands the bundled application metadata to the framework,
 * logs in through the framework's own screens and opens Home once the user is in.
 * It also takes the mailed login link (cynodex://?action=login&amp;token=...) and logs the framework's notifications.
 */
public class StartActivity extends Activity implements LoginListener, NotificationListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The link path hands over the token and finishes, so Back does not return here, and it
		// skips the metadata login below.
		if (getIntent().getData() != null) {
			// the mailed login link: the screen that waits for it logs in with its token
			TokenHelper.setData(getIntent().getDataString());
			startActivity(new Intent(this, WaitingForTokenActivity.class).putExtra("AUTHENTICATE", "true"));
			finish();
			return;
		}
		try {
			// A missing or unreadable metadata asset lands in loginFailure and is shown as a
			// toast.
			LoginParameters.setMetaDataXml(FrameworkHelper.getString(getAssets().open("metadata.xml")));
			LoginParameters.setContext(this);
			LoginParameters.setLoginListener(this);
			AuthenticationService.login(this);
		} catch (Exception e) {
			loginFailure(e.getMessage());
		}
	}

	/**
	 * runOnUiThread lets this be called from any thread. On the UI thread it runs at once.
	 */
	private void show(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(StartActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void loginSuccessful() {
		// The activity stays registered as the sync listener after Home opens. Only loginCancelled
		// finishes it.
		SyncEngine.getInstance().registerNotificationListener(this);
		RegisterToFCM.sendRegistrationToServer();
		startActivity(new Intent(this, Home.class));
	}

	@Override
	public void authenticateAndActivationSuccessful() {
		// Activation success is handled exactly like a login.
		loginSuccessful();
	}

	@Override
	public void loginCancelled() {
		finish();
	}

	@Override
	public void loginFailure(String errorMessage) {
		show(errorMessage);
	}

	@Override
	public void authenticateAndActivationFailure(String errorMessage) {
		show(errorMessage);
	}

	@Override
	public void noSDCardFound(String storagePathAsText) {
		show(storagePathAsText);
	}

	/** Only for custom login screens; this app uses the framework's. */
	@Override
	public void invokeAppLoginActivity(boolean multiAccLogin) {
	}

	/** Only for custom login screens; this app uses the framework's. */
	@Override
	public void invokeMultiAccountActivity(List<CynodexAccount> accountList) {
	}

	// The framework's notifications go to the log

	@Override
	public void notifyDataChange(Vector dataNotifications) { Logger.i("Data changed: " + dataNotifications.size() + " business entities"); }
	@Override
	public void notifyDataReceiveCompletion() { Logger.i("Data received"); }
	@Override
	public void notifyDataSend(OutObject beData) { Logger.i("Data sent: " + beData.getFunctionName()); }
	@Override
	public void notifyException(Exception e) { Logger.e("Sync failed", e); }
	@Override
	public void notifyServerMessages(Vector messages) { Logger.i("Server messages: " + messages.size()); }
	@Override
	public void notifyDemoMode(String message) { Logger.i("Demo mode: " + message); }
	@Override
	public void notifyAttachmentDownloadSuccess(AttachmentItem attachmentItem) { Logger.i("Attachment downloaded: " + attachmentItem.getUid()); }
	@Override
	public void notifyAttachmentDownloadFailure(AttachmentItem attachmentItem, String exceptionMessage) { Logger.e("Attachment download failed: " + exceptionMessage); }
	@Override
	public void notifyApplicationReset() { Logger.i("Application reset"); }
	@Override
	public void notifyOutBoxItemDiscarded(InfoMessage infoMessage) { Logger.e("Outbox item discarded: " + infoMessage.getMessage()); }
	@Override
	public void notifyAttachmentOutBoxItemDiscarded(InfoMessage infoMessage) { Logger.e("Attachment discarded: " + infoMessage.getMessage()); }
	@Override
	public void notifyAttachmentSendAbort() { Logger.e("Attachment send aborted"); }
	@Override
	public void notifyDataSendAbort() { Logger.e("Data send aborted"); }
	@Override
	public void notifyDataRetreiverAbort() { Logger.e("Data receive aborted"); }
	@Override
	public void notifyIncomingDataProcessingFinished() { Logger.i("Incoming data processed"); }

	/** The structures of the bundled metadata, created by the framework by class name. */
	public static class TASK_HEADER extends DataStructure {
		/**
		 * The name passed must match the metadata structure. True marks it as a header.
		 */
		public TASK_HEADER() throws DBException {
			super("TASK_HEADER", true);
		}
	}

	public static class TASK_ITEM extends DataStructure {
		public TASK_ITEM() throws DBException {
			// False marks an item structure, not a header.
			super("TASK_ITEM", false);
		}
	}

	/**
	 * The name ends in _ATTACHMENT, which the JSON path of DataManagerImpl maps to an attachment
	 * item.
	 */
	public static class TASK_ATTACHMENT extends AttachmentItem {
		public TASK_ATTACHMENT() throws DBException {
			super("TASK_ATTACHMENT");
		}
	}
}
