package com.cynodex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cynodex.database.DBException;
import com.cynodex.login.AuthenticationService;
import com.cynodex.login.CynodexAccount;
import com.cynodex.login.LoginListener;
import com.cynodex.login.LoginParameters;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.DataStructure;
import com.cynodex.utils.FrameworkHelper;

import java.util.List;

/**
 * The embedding app's start: it hands the bundled application metadata to the framework,
 * logs in through the framework's own screens and opens Home once the user is in.
 */
public class StartActivity extends Activity implements LoginListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			LoginParameters.setMetaDataXml(FrameworkHelper.getString(getAssets().open("metadata.xml")));
			LoginParameters.setContext(this);
			LoginParameters.setLoginListener(this);
			AuthenticationService.login(this);
		} catch (Exception e) {
			loginFailure(e.getMessage());
		}
	}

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
		startActivity(new Intent(this, Home.class));
	}

	@Override
	public void authenticateAndActivationSuccessful() {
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

	/** The structures of the bundled metadata, created by the framework by class name. */
	public static class TASK_HEADER extends DataStructure {
		public TASK_HEADER() throws DBException {
			super("TASK_HEADER", true);
		}
	}

	public static class TASK_ITEM extends DataStructure {
		public TASK_ITEM() throws DBException {
			super("TASK_ITEM", false);
		}
	}

	public static class TASK_ATTACHMENT extends AttachmentItem {
		public TASK_ATTACHMENT() throws DBException {
			super("TASK_ATTACHMENT");
		}
	}
}
