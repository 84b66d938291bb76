/*
 * Shows a dialog, which cannot be cancelled, telling the user that the application database cannot
 * be read. Pressing Ok resets the application, notifies any registered notification listener of
 * the reset, and closes the activity.
 */
package com.cynodex.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.UITheme;

public class ErrorMessageActivity extends AppCompatActivity{

	private MessageHelper messageHelper=MessageHelper.getInstance();
	/**
	 * Held so that the dialog's click listener can finish this activity.
	 */
	private Activity activity=null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UITheme.applyTheme(this);
		activity=this;
		getConfirmationDialogReset();
	}


	protected void getConfirmationDialogReset(){
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(messageHelper.getValue("CANNOT_READ_APPLICATION_DATABASE"));
			// Neither back nor a tap outside closes the dialog, so Ok is the only way out.
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int which) {
							dialog.dismiss();
							// The listener is fetched before resetApplication runs, so the one
							// registered before the reset is the one notified.
							NotificationListener notificationListener = SyncEngine.getInstance().getNotificationListener();
							FrameworkHelper.resetApplication(true);
							if (notificationListener != null) {
								notificationListener.notifyApplicationReset();
							}
							activity.finish();
						}
					});
			alertDialog.show();
		// The dialog's buttons exist only after show(), so the colour is applied afterwards and
		// guarded against null.
		Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if(positiveButton!=null){
			positiveButton.setTextColor(UITheme.getColorPrimary());
		}
	}

}
