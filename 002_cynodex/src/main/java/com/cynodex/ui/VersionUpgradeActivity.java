/*
 * Runs an app or framework database upgrade behind a progress screen and then relaunches the
 * activity held by LoginParameters. onCreate builds the screen and posts a click on the upgrade
 * button, so the upgrade starts on its own once the view is attached. The click starts
 * upgradeDatabase on a worker thread. That method reads the FW_DB_UPGRADE and APP_DB_UPGRADE flags
 * from the VERSION_UPGRADE preferences, backs up the databases, recreates them through the
 * RuntimeEngine singletons and restores the old data with oldDBKey. Any failure goes through
 * setFailedToUpgrade, which changes the buttons so the user can retry or reset. In auto-upgrade
 * mode it sets the reset field so the next press opens the reset confirmation instead.
 */
package com.cynodex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.core.FrameworkVersion;
import com.cynodex.core.RuntimeEngine;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.database.DatabaseHelper;
import com.cynodex.database.DatabaseRestore;
import com.cynodex.database.IDataManager;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.login.AuthenticationService;
import com.cynodex.login.LoginListener;
import com.cynodex.login.LoginParameters;
import com.cynodex.model.ApplicationMeta;
import com.cynodex.model.BusinessEntityMeta;
import com.cynodex.model.FieldMeta;
import com.cynodex.model.InObject;
import com.cynodex.model.SentItemObject;
import com.cynodex.model.StructureMeta;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.ui.resources.IconHelper;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.NetworkUtil;
import com.cynodex.utils.PathManager;
import com.cynodex.utils.UITheme;
import com.cynodex.utils.Utils;

import java.io.File;
import java.io.InputStream;

/**
 * Serves as the click listener for both buttons; onClick tells them apart by comparing view
 * references.
 */
public class VersionUpgradeActivity extends AppCompatActivity implements View.OnClickListener {

    protected static float density = 0;

    protected TextView title = null;

    private ImageView appIcon = null;

    private TextView upgradeInfo = null;

    private ProgressBar progressBar = null;

    private AppCompatButton upgradeButton;

    private AppCompatButton resetButton;

    private MessageHelper messageHelper;

    /**
     * Static, and overwritten on every onCreate from LoginParameters; setFailedToUpgrade notifies
     * it on each failure, from whichever thread reported the failure.
     */
    private static LoginListener loginListener;
    /**
     * Filled from the DB_KEY preference only on a non-emulator device and otherwise stays empty;
     * both DatabaseRestore calls receive it.
     */
    private String oldDBKey = "";
    /**
     * Set to true only by an auto-upgrade failure, and never cleared in this class, so from then
     * on the upgrade button opens the reset confirmation instead of retrying.
     */
    private boolean reset = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the layout is inflated with the theme already applied.
        UITheme.applyTheme(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.version_upgrade_activity);

        loginListener = LoginParameters.getLoginListener();
        messageHelper = MessageHelper.getInstance();

        initViews();
        setValues();

        // post defers the click until the button is attached and laid out; because reset starts
        // false, this first click always takes the upgrade branch.
        upgradeButton.post(new Runnable() {
            @Override
            public void run() {
                upgradeButton.performClick();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        title = (TextView) findViewById(R.id.title);
        // The screen title comes from LoginParameters, not from a string resource.
        title.setText(LoginParameters.getAppTitle());

        appIcon = (ImageView) findViewById(R.id.appImage);

        upgradeInfo = (TextView) findViewById(R.id.upgradeInfo);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        // The indeterminate tint setters exist only from Lollipop on, so older devices keep the
        // default spinner colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            progressBar.setIndeterminateTintMode(PorterDuff.Mode.SRC_IN);
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(UITheme.getColorPrimary()));
        }

        upgradeButton = (AppCompatButton) findViewById(R.id.upgradeButton);
        // Tints the button's existing background drawable in place so it keeps its shape but takes
        // the theme's primary colour.
        upgradeButton.getBackground().setColorFilter(UITheme.getColorPrimary(), PorterDuff.Mode.SRC_IN);
        upgradeButton.setTextColor(UITheme.getTextColor());
        upgradeButton.setOnClickListener(this);

        resetButton = (AppCompatButton) findViewById(R.id.resetButton);

        // Auto-upgrade shows a single OK button with reset hidden; manual mode labels the button
        // as a login action and wires the reset button to this listener.
        if (LoginParameters.isAutoUpgrade()) {
            upgradeButton.setText(messageHelper.getValue("OK"));
            resetButton.setVisibility(View.GONE);
        } else {
            upgradeButton.setText(messageHelper.getValue("VERSION_UPGRADE_ACTIVITY_LOGIN"));
            resetButton.setOnClickListener(this);
            resetButton.setText(messageHelper.getValue("VERSION_UPGRADE_ACTIVITY_RESET"));
        }
    }

    private void setValues() {
        // App Image
        InputStream is = LoginParameters.getLogo();
        // Falls back to the bundled cynodex_logo.png icon when no logo stream is configured.
        if (is != null) {
            Drawable drawable = Drawable.createFromStream(is, "");
            appIcon.setImageDrawable(drawable);
        } else {
            appIcon.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("cynodex_logo.png"), ""));
        }

        String message = "";
        if (LoginParameters.isAutoUpgrade()) {
            message = messageHelper.getValue("VERSION_CHANGE_UPGRADE_MESSAGE_STANDARD");
        } else {
            message = messageHelper.getValue("VERSION_CHANGE_UPGRADE_MESSAGE_ONE");
        }

        // Messages are parsed as HTML so the localized texts and the failure texts can carry
        // markup such as bold or coloured fonts.
        upgradeInfo.setText(Html.fromHtml(message));
    }

    @Override
    public void onClick(View v) {

        if (v == upgradeButton) {
            // After an auto-upgrade failure, reset is true and the same OK button becomes a reset
            // request rather than a second upgrade attempt.
            if (LoginParameters.isAutoUpgrade() && reset) {
                getConfirmationDialogReset(); // Reset
            } else {
                // The progress text is set here on the UI thread. The upgrade then runs on a new
                // thread because it does file and database work, and every view change it makes
                // goes back through runOnUiThread.
                upgradeInfo.setText(messageHelper.getValue("VERSION_CHANGE_UPGRADE_PROGRESS_MESSAGE"));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        upgradeDatabase();
                    }
                }).start();
            }
        } else if (v == resetButton) {
            getConfirmationDialogReset(); // Reset
        }
    }

    /**
     * Steps run in a fixed order: back up, recreate, restore, clear preferences, relaunch. Each
     * step returns early through setFailedToUpgrade on failure. With both flags false, only the
     * app backup, the preference clearing and the relaunch take place.
     */
    private void upgradeDatabase() {
        disableAllFields();

        boolean fwUpgrade, appUpgrade;

        // Both flags default to false when the preference file or key is absent.
        SharedPreferences sp = getSharedPreferences("VERSION_UPGRADE", Activity.MODE_PRIVATE);
        fwUpgrade = sp.getBoolean("FW_DB_UPGRADE", false);
        appUpgrade = sp.getBoolean("APP_DB_UPGRADE", false);

        try {

            ApplicationMeta applicationMeta = ApplicationManager.getInstance().getApplicationMeta(LoginParameters.getAppName());
            // Without stored application metadata there are no old versions to upgrade from, so
            // the method fails before touching any file.
            if (applicationMeta == null) {
                Logger.i("ApplicationMeta is null");
                if(LoginParameters.isAutoUpgrade()){
                    setFailedToUpgrade(messageHelper.getValue("VERSION_CHANGE_UPGRADE_FAILED_MESSAGE_STANDARD"));
                    return;
                }
                setFailedToUpgrade("Unable to upgrade Database. Please contact developer or <b>Reset</b> to clear.");
                return;
            }

            String oldFWVersion = applicationMeta.getFrameworkVersion();
            String oldAppVersion = applicationMeta.getVersion();
            if (!NetworkUtil.isEmulator())
                oldDBKey = sp.getString("DB_KEY", "");


            // Backup App Start
            if (DatabaseHelper.isBackupAppDBExists() || DatabaseHelper.backupAppDB()) {

            } else if (LoginParameters.isAutoUpgrade()) {
                // Reached only when no app backup exists and creating one failed. The || reuses an
                // existing backup and never overwrites it.
                setFailedToUpgrade(messageHelper.getValue("VERSION_CHANGE_UPGRADE_FAILED_MESSAGE_STANDARD"));
                return;
            }
            else {
                setFailedToUpgrade("<font color=\"#FF0000\">Unable to backup existing data.</font> Please contact developer." +
                        messageHelper.getValue("VERSION_CHANGE_UPGRADE_FAILED_MESSAGE_TWO"));
                return;
            }
            // Backup App End

            // Backup FW Start
            if (fwUpgrade) {
                // The framework backup is taken only for a framework upgrade, and an existing
                // backup is kept as it is.
                if (!DatabaseHelper.isBackupFWDBExists()) {
                    if (DatabaseHelper.backupFWDB()) {

                    } else if (LoginParameters.isAutoUpgrade()) {
                        setFailedToUpgrade(messageHelper.getValue("VERSION_CHANGE_UPGRADE_FAILED_MESSAGE_STANDARD"));
                        return;
                    }  else {
                        setFailedToUpgrade("<font color=\"#FF0000\">Unable to backup existing data.</font> Please contact developer." +
                                messageHelper.getValue("VERSION_CHANGE_UPGRADE_FAILED_MESSAGE_TWO"));
                        return;
                    }
                }
            }
            // Backup FW End

            // Upgrade Database Start
            if (fwUpgrade && !reCreateFrameworkDB(oldFWVersion)) {
                // reCreateFrameworkDB drops both database files, so once this step has passed, the
                // app database has to be restored from backup later.
                setFailedToUpgrade(getStandardFailedMessage(""));
                return;
            }
            // The app database is recreated on its own only when no framework upgrade runs,
            // because the framework path already drops it.
            if (appUpgrade && !fwUpgrade && !reCreateApplicationDB(oldAppVersion)) {
                setFailedToUpgrade(getStandardFailedMessage(""));
                return;
            }
            // Upgrade Database End

            // Restore Database Start
            if (fwUpgrade && (!restoreFWDB() || !restoreAppDB(oldAppVersion))) {
                // The framework path restores the FW DB first and then the app DB; the
                // short-circuit skips the app restore if the FW restore fails. For example,
                // fw=true with app=false recreates the FW DB and restores both databases.
                setFailedToUpgrade(getStandardFailedMessage(""));
                return;
            }
            // App-only path: for example, fw=false with app=true recreates and restores just the
            // app database.
            if (!fwUpgrade && appUpgrade && !restoreAppDB(oldAppVersion)) {
                setFailedToUpgrade(getStandardFailedMessage(""));
                return;
            }
            // Restore Database End
            FrameworkSettingsManager.getInstance().setPushToken("");
            // Clears both flags and DB_KEY, so the next launch does not repeat the upgrade.
            removeCynodexPreferences(VersionUpgradeActivity.this);
            AuthenticationService.setLoginSuccessful();

            Logger.i("Starting App Launch Activity");
            // Reuses the intent of the activity held by LoginParameters and restarts it in a
            // cleared task. finishAffinity then closes that activity and the activities below it
            // with the same affinity. If the context is not an Activity, the cast throws and the
            // general catch reports a failure.
            Intent intent = ((Activity )LoginParameters.getContext()).getIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            LoginParameters.getContext().startActivity(intent);
            ((Activity)LoginParameters.getContext()).finishAffinity();

        } catch (DBException dbException) {

            // The exception text reaches the user only in manual mode; getStandardFailedMessage
            // drops it in auto-upgrade mode.
            setFailedToUpgrade(getStandardFailedMessage(dbException.getMessage()));

        } catch (Exception exception) {

            setFailedToUpgrade(getStandardFailedMessage(exception.getMessage()));
        }
    }

    /**
     * Drops both databases, destroys the five singletons and initializes a fresh RuntimeEngine.
     * Failures while dropping are only logged inside the drop methods, so the result depends on
     * the re-initialization alone.
     */
    private boolean reCreateFrameworkDB(String oldVersion) {

        try {
            String newVersion = FrameworkVersion.getFrameworkVersion();
            Logger.i("Framework will be upgraded");

            dropAppDatabase();
            dropFWDatabase();

            // Destroy RuntimeEngine
            boolean isHybrid = RuntimeEngine.getInstance().isHTML5Framework();
            RuntimeEngine.destroy();
            ApplicationManager.destroy();
            FrameworkManager.destroy();
            FrameworkSettingsManager.destroy();
            UserSettingsManager.destroy();

            Logger.i("================================== Framework UPGRADED =========================");
            Logger.i("Framework has been upgraded From : " + oldVersion + " To: " + newVersion + ".");

            try {
                // The new databases are opened with FrameworkHelper.getUniqueId; oldDBKey is used
                // only when reading the backups during restore.
                String keyToOpenDatabase = FrameworkHelper.getUniqueId();
                RuntimeEngine.getInstance()
                        .initialize(getApplicationContext(), LoginParameters.getAppName(), LoginParameters.getMetaData(), keyToOpenDatabase);
                if (isHybrid) {
                    RuntimeEngine.getInstance().setApplicationTypeAsHTML5();
                }
            } catch (DBException e) {
                Logger.e("DBException caught while initializing RuntimeEngine." + e.getMessage(), e);
                return false;
            } catch (Exception e) {
                Logger.e("Exception caught while initializing RuntimeEngine." + e.getMessage(), e);
                return false;
            }

            return true;

        } catch (Exception exception) {

            Logger.e(exception.getMessage());
            return false;
        }
    }

    /**
     * Inside a savepoint on the framework data manager, it nulls the stored app version and
     * empties the metadata, inbox, sent-item and INFO_MESSAGE tables. It then drops only the app
     * database file and re-initializes the engine.
     */
    private boolean reCreateApplicationDB(String oldVersion) {
        try {

            String newVersion = LoginParameters.getAppVersion();
            Logger.i("Application will be upgraded");

            String savePointName = Utils.getSavePointName();
            IDataManager dataManager = FrameworkManager.getInstance().getDataManager();

            try {

                dataManager.createSavepoint(savePointName);


                dataManager.execute("UPDATE " + ApplicationMeta.TABLE_NAME + " SET " + ApplicationMeta.VERSION + "= NULL");

                dataManager.execute("DELETE FROM " + FieldMeta.TABLE_NAME);
                dataManager.execute("DELETE FROM " + BusinessEntityMeta.TABLE_NAME);
                dataManager.execute("DELETE FROM " + StructureMeta.TABLE_NAME);

                dataManager.execute("DELETE FROM " + InObject.TABLE_NAME);
                dataManager.execute("DELETE FROM " + SentItemObject.TABLE_NAME);
                dataManager.execute("DELETE FROM INFO_MESSAGE");

            } catch (DBException dbException) {

                // On a DBException the table changes are rolled back and logged, but the method
                // still goes on to drop and rebuild; the finally releases the savepoint in both
                // cases.
                dataManager.rollbackToSavepoint(savePointName);
                Logger.e("Error while resetting App version and clearing framework tables." + dbException.getMessage(), dbException);

            } finally {
                dataManager.releaseSavepoint(savePointName);
            }

            // Unlike the framework path, FrameworkSettingsManager and UserSettingsManager are not
            // destroyed here, and the framework database file stays.
            dropAppDatabase();

            boolean isHybrid = RuntimeEngine.getInstance().isHTML5Framework();
            RuntimeEngine.destroy();
            ApplicationManager.destroy();
            FrameworkManager.destroy();

            Logger.i("================================== Application UPGRADED =========================");
            Logger.i("Application has been upgraded From : " + oldVersion + " To: " + newVersion + ". Framework version remains same.");
            // Reinitalize
            try {
                String keyToOpenDatabase = FrameworkHelper.getUniqueId();
                RuntimeEngine.getInstance()
                        .initialize(getApplicationContext(), LoginParameters.getAppName(), LoginParameters.getMetaData(), keyToOpenDatabase);
                if (isHybrid) {
                    RuntimeEngine.getInstance().setApplicationTypeAsHTML5();
                }
            } catch (DBException e) {
                Logger.e("DBException caught while initializing RuntimeEngine." + e.getMessage(), e);
                return false;
            } catch (ApplicationException e) {
                Logger.e("ApplicationException caught while initializing RuntimeEngine." + e.getMessage(), e);
                return false;
            }

            return true;

        } catch (Exception exception) {

            Logger.e(exception.getMessage());
            return false;
        }
    }


    /**
     * Closes the database before deleting its file and never throws. A missing file leaves the
     * success flag false, so it is logged as a failure, and callers are not told the outcome.
     */
    private void dropAppDatabase() {
        try {
            Logger.i("Closing application database");
            ApplicationManager.getInstance().closeDB();
            Logger.i("Deleting App database");
            String appDBPath = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.APP_DB_FILE);
            boolean applicationDatabaseFileDeleteSuccess = false;
            File applicationDatabaseFile = new File(appDBPath);
            if (applicationDatabaseFile.exists()) {
                applicationDatabaseFileDeleteSuccess = applicationDatabaseFile.delete();
            }
            if (applicationDatabaseFileDeleteSuccess)
                Logger.i("Application database file delete success");
            else
                Logger.i("Application database file delete failure");

        } catch (Exception exception) {
            Logger.e("Exception caught while resetting databases." + exception.getMessage(), exception);
        }
    }


    /**
     * Same close-then-delete sequence as dropAppDatabase, applied to the framework database file
     * path.
     */
    private void dropFWDatabase() {
        try {
            Logger.i("Closing Framework database");
            FrameworkManager.getInstance().closeDB();
            Logger.i("Deleting Framework database");
            String fwDBPath = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.FW_DB_FILE);
            boolean frameworkDatabaseFileDeleteSuccess = false;
            File frameworkDatabaseFile = new File(fwDBPath);
            if (frameworkDatabaseFile.exists()) {
                frameworkDatabaseFileDeleteSuccess = frameworkDatabaseFile.delete();
            }
            if (frameworkDatabaseFileDeleteSuccess)
                Logger.i("Application database file delete success");
            else
                Logger.i("Application database file delete failure");

        } catch (Exception exception) {
            Logger.e("Exception caught while resetting databases." + exception.getMessage(), exception);
        }
    }


    /**
     * After the FW data is back, the flags are rewritten to APP true and FW false. If a later step
     * fails, the next run therefore takes the app-only path. The result is whether the FW backup
     * file was deleted.
     */
    private boolean restoreFWDB() {
        try {
            Logger.i("Restoring FW DB");
            new DatabaseRestore(DatabaseRestore.DB_TYPE.FW_DB, 1, oldDBKey).restoreData();
            Logger.i("FW DB Restored");

            SharedPreferences sp = LoginParameters.getContext().getSharedPreferences("VERSION_UPGRADE", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("APP_DB_UPGRADE", true);
            editor.putBoolean("FW_DB_UPGRADE", false);
            editor.commit();

            return DatabaseHelper.deleteBackupFWDB();
        } catch (DBException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean restoreAppDB(String oldAppVersion) {
        try {
            Logger.i("Restoring App DB");
            // The stored version string is parsed as a float and truncated, so "3.7" becomes 3. A
            // null or non-numeric version throws an unchecked exception that only the caller's
            // general catch handles.
            new DatabaseRestore(DatabaseRestore.DB_TYPE.APP_DB, (int) Float.parseFloat(oldAppVersion), oldDBKey).restoreData();
            Logger.i("App DB Restored");

            // Success depends on deleting the app backup after the restore finishes.
            return DatabaseHelper.deleteBackupAppDB();
        } catch (DBException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks before wiping. Confirming clears the upgrade preferences and both backup files, then
     * calls FrameworkHelper.resetApplication(true) and finishes this activity.
     */
    protected void getConfirmationDialogReset() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        builder.setMessage(messageHelper.getValue("CONFIRMATION_RESET"));

        builder.setPositiveButton(messageHelper.getValue("OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                removeCynodexPreferences(LoginParameters.getContext());

                DatabaseHelper.deleteBackupFWDB();
                DatabaseHelper.deleteBackupAppDB();

                // The notification listener is taken before resetApplication runs and is notified
                // only after finish, and only if one was registered.
                NotificationListener listener = SyncEngine.getInstance().getNotificationListener();
                FrameworkHelper.resetApplication(true);
                finish();

                if (listener != null) {
                    listener.notifyApplicationReset();
                }


            }
        });

        builder.setNegativeButton(messageHelper.getValue("CANCEL"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        // These calls replace the builder's setCancelable(true), so only the two buttons can close
        // the dialog.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        // Showing a dialog on a finishing activity would fail, so it is skipped then.
        if (!VersionUpgradeActivity.this.isFinishing()) {
            alert.show();
        }

        // getButton can return null when the dialog was not shown, hence the null checks before
        // recolouring.
        Button btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        if (btnPositive != null)
            btnPositive.setTextColor(UITheme.getColorPrimary());

        Button btnNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (btnNegative != null)
            btnNegative.setTextColor(UITheme.getDividerColor());
    }

    /**
     * Removes every key in the VERSION_UPGRADE file, which includes both flags and DB_KEY. commit
     * writes synchronously, so the clear has completed before the caller goes on.
     */
    private static void removeCynodexPreferences(Context context) {
        Logger.i("Removing upgrade preferences");

        SharedPreferences settings = context.getSharedPreferences("VERSION_UPGRADE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();

        Logger.i("Removed upgrade preferences");
    }

    /**
     * The flag does not change the title here. Showing the dialog also clears the upgrade
     * preferences before the user responds.
     */
    private void showInfo(boolean flag, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(VersionUpgradeActivity.this).create();
        if (flag) {
            alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_TITLE"));
        } else {
            alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_TITLE"));
        }

        alertDialog.setMessage(message);

        // Preferences are cleared at once, not when OK is pressed.
        VersionUpgradeActivity.removeCynodexPreferences(VersionUpgradeActivity.this);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_BUTTON_OK"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.show();

        Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (btnPositive != null)
            btnPositive.setTextColor(UITheme.getColorPrimary());
    }

    /**
     * Restores the controls after a failure; the reset button comes back only in manual mode.
     */
    private void enableAllFields() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (LoginParameters.isAutoUpgrade()) {
                    progressBar.setVisibility(View.GONE);
                    upgradeButton.setVisibility(View.VISIBLE);
                    resetButton.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    upgradeButton.setVisibility(View.VISIBLE);
                    resetButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Posted to the UI thread because upgradeDatabase calls it from its worker thread.
     */
    private void disableAllFields() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                upgradeButton.setVisibility(View.GONE);
                resetButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The two runnables run on the UI thread in posting order, so this one overrides
     * enableAllFields. In manual mode only the reset button remains. In auto mode the OK button
     * remains, and reset=true turns its next press into a reset request.
     */
    private void setFailedToUpgrade(final String errorMessage) {
        enableAllFields();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (LoginParameters.isAutoUpgrade()) {
                    reset = true;
                    resetButton.setVisibility(View.GONE);
                    upgradeButton.setVisibility(View.VISIBLE);
                    upgradeInfo.setText(Html.fromHtml(errorMessage));
                } else {
                    upgradeButton.setVisibility(View.GONE);
                    upgradeInfo.setText(Html.fromHtml(errorMessage));
                }
            }
        });

        // Called on the thread that reported the failure, usually the worker thread, with an empty
        // message.
        if (loginListener != null) loginListener.authenticateAndActivationFailure("");
    }

    /**
     * Auto-upgrade returns just the standard text and ignores msg. Manual mode builds ONE, an
     * optional error part, a contact line and TWO. For example, msg "disk full" gives ONE + bold
     * "Error:" + "disk full" + "<br>Please contact developer." + TWO.
     */
    private String getStandardFailedMessage(String msg) {
        String message = "";
        if (LoginParameters.isAutoUpgrade()) {

            message = messageHelper.getValue("VERSION_CHANGE_UPGRADE_FAILED_MESSAGE_STANDARD");

        } else {

            message = messageHelper.getValue("VERSION_CHANGE_UPGRADE_FAILED_MESSAGE_ONE");

            // A null or empty msg leaves out the error part entirely.
            if(!Strings.isNullOrEmpty(msg)) message = message + "<font color=\"#000000\"><b>Error:</b></font>"+msg;

            message = message + "<br>Please contact developer.";
            message = message + messageHelper.getValue("VERSION_CHANGE_UPGRADE_FAILED_MESSAGE_TWO");

        }

        return message;
    }
}
