/*
 * Resolves file-system locations for per-account data under a root directory. The root is either
 * the app's internal files directory or a folder on the external storage path from
 * LoginParameters. getInstance lazily builds the singleton and computes the static root path
 * whenever it is null; destroy and the storage fallbacks clear it so the next getInstance
 * recomputes it. Per-account paths join the root with the active account's path and create missing
 * directories on demand. initializeApplicationStorage reconciles internal and external storage,
 * and the last logged-in account is kept in SharedPreferences.
 */
package com.cynodex.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.cynodex.logger.Logger;
import com.cynodex.login.LoginListener;
import com.cynodex.login.LoginParameters;
import com.cynodex.login.CynodexAccount;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class PathManager {
    
    
    
    
    /**
     * Only the framework database name is public; the other names are used solely inside this
     * class.
     */
    public final static String FRAMEWORK_DATABASE_NAME = "FRAMEWORK";
    
    private final static String APP_DATABASE_NAME = "APP";
    private final static String LOG_FILE_NAME = "LOG.txt";
    private final static String LOG_BACKUP_FILE_NAME = "LOG_BACKUP.txt";
    
    private final static String INBOX_FOLDER_NAME = "INBOX";
    private final static String OUTBOX_FOLDER_NAME = "OUTBOX";
    private final static String ATTACHMENT_FOLDER_NAME = "ATTACHMENT";
    private final static String TEMP_FILE = "TEMP.txt";
    private final static String TEMP_FOLDER = "TEMP";
    
    
    
    /**
     * Always ends with "/", so names such as LOG_FILE_NAME and account paths are appended without
     * a separator. Null means not yet computed.
     */
    private static String accountsRootPath = null;
    
    
    /**
     * LOG_FILE and TEMP_FILE resolve directly under the root; every other type resolves under the
     * active account's directory.
     */
    public enum PATH_TYPE {
        APP_DB_FILE,
        APP_DB_FILE_BACKUP,
        FW_DB_FILE,
        FW_DB_FILE_BACKUP,
        LOG_FILE,
        INBOX_FOLDER,
        OUTBOX_FOLDER,
        ATTACHMENT_FOLDER,
        TEMP_FILE,
        TEMP_FOLDER
        
    }
    
    private static PathManager pathManager = null;
    
    /**
     * Get the single instance of this class through this method.
     * @return PathManager
     */
    public static PathManager getInstance() {
        if(pathManager == null)
            pathManager = new PathManager();
        // Checked on every call, not only on first creation, so once a storage fallback sets the
        // root to null, the next call recomputes it from the current LoginParameters.
        if(accountsRootPath == null)
            setAccountsRootPath();
        return pathManager;
    }
    
    /**
     * Destroys the singleton PathManager Object.
     */
    public static void destroy() {
        // Clearing both fields makes the next getInstance build a fresh instance and recompute the
        // root; the active account is lost with the old instance.
        if(pathManager != null) {
            pathManager = null;
            accountsRootPath = null;
            Logger.log(Logger.LEVEL_IMPORTANT, PathManager.class.getName(), "destroy", "Destroyed");
            
        } else {
            Logger.log(Logger.LEVEL_IMPORTANT, PathManager.class.getName(), "destroy", "Destroy not required. Already null.");
        }
    }
    
    /**
     * Held per instance, so it is null again after destroy until setActiveAccount is called.
     */
    private CynodexAccount activeAccount = null;
    
    /**
     *
     * @return if exists returns CynodexAccount else null.
     */
    public CynodexAccount getActiveAccount() {
        return activeAccount;
    }
    
    /**
     * Sets the active CynodexAccount object.
     * The account path is obtained from this object.
     * @param cynodexAccount
     */
    public void setActiveAccount(CynodexAccount cynodexAccount) {
        activeAccount = cynodexAccount;
    }
    
    /**
     * Get the Account path of the currently active account.
     * e.g. <Android sd card path>/Android/data/<package>/files/ACCOUNTS/<Account Directory>
     *
     * @return If the path is returned successfully then returns String representing complete path up to the account directory
     * else, returns null
     */
    public String getActiveAccountPath() {
        
        if(activeAccount == null) {
            if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)  Logger.log(Logger.LEVEL_DEBUG, PathManager.class.getSimpleName(), "getActiveAccountPath", "Active account not set.");
            return null;
        }
        String accountPath = activeAccount.getAccountPath();
        String path = null;
        try {
            // Because the root ends with "/", an account path "acc1" under root
            // ".../files/ACCOUNTS/" gives ".../files/ACCOUNTS/acc1".
            path = accountsRootPath + accountPath ;
            File filePath = new File (path);
            if (filePath.exists()) {
                return path;
            } else {
                // mkdirs also creates missing parent folders such as ACCOUNTS; if it fails, the
                // result is null and no partial path is returned.
                if (filePath.mkdirs()) {
                    return path;
                } else {
                    Logger.log(Logger.LEVEL_ERROR, PathManager.class.getSimpleName(), "getActiveAccountPath", "Not able to create Account directory.");
                    return null;
                }
            }
        } catch (Exception e) {
            Logger.e("Error while getting account path." + e.getMessage(), e);
            
        }
        
        return null;
        
    }
    
    /**
     * Returns the full path for the given type, or null when no active account is set or a
     * directory cannot be created.
     */
    public String getDirectoryPathFor(PATH_TYPE pathType){
        
        
        // These two types need no active account and are returned without checking that the file
        // exists or creating it.
        if (pathType == PATH_TYPE.LOG_FILE){
            return accountsRootPath + LOG_FILE_NAME;
        }
        
        if (pathType == PATH_TYPE.TEMP_FILE){
            return accountsRootPath + TEMP_FILE;
        }
        
        
        String path = getActiveAccountPath();
        
        if(path == null || path.isEmpty()) {
            Logger.log(Logger.LEVEL_ERROR, PathManager.class.getSimpleName(), "getActiveAccountPath", "Active account path found null.");
            return null;
        }
        
        // The four database types return at once and create nothing. The backup names carry ".db"
        // while the main names do not: APP_DB_FILE gives "<account>/APP" and APP_DB_FILE_BACKUP
        // gives "<account>/APP_BACKUP.db".
        switch(pathType) {
            case APP_DB_FILE:
                path = path + "/" + APP_DATABASE_NAME;
                return path;
            case APP_DB_FILE_BACKUP:
                path = path + "/" + APP_DATABASE_NAME + "_BACKUP.db";
                return path;
            case FW_DB_FILE:
                path = path + "/" + FRAMEWORK_DATABASE_NAME;
                return path;
            case FW_DB_FILE_BACKUP:
                path = path + "/" + FRAMEWORK_DATABASE_NAME + "_BACKUP" + ".db";
                return path;
            case INBOX_FOLDER:
                path = path + "/" + INBOX_FOLDER_NAME;
                break;
            case OUTBOX_FOLDER:
                path = path + "/" + OUTBOX_FOLDER_NAME;
                break;
            case ATTACHMENT_FOLDER:
                path = path + "/" + ATTACHMENT_FOLDER_NAME;
                break;
                
            case TEMP_FOLDER:
                path = path + "/" + TEMP_FOLDER;
                break;
                
            // With the current enum this is not reached, since LOG_FILE and TEMP_FILE return
            // earlier; a new constant without a case would resolve to the account directory
            // itself.
            default:
                break;
        }
        
        // Only the folder types get here, and they are created if missing.
        try {
            
            File filePath = new File (path);
            if (filePath.exists()) {
                return path;
            } else {
                if (filePath.mkdirs()) {
                    return path;
                } else {
                    Logger.log(Logger.LEVEL_ERROR, PathManager.class.getSimpleName(), "getDirectoryPathFor", "Not able to create Account directory.");
                    return null;
                }
            }
            
        } catch (Exception e) {
            Logger.e("Error while getting account path." + e.getMessage(), e);
            
        }
        return null;
    }
    
    /**
     * Checks only the application database file. getActiveAccountPath may create the account
     * directory as a side effect, even when the file is absent.
     */
    public boolean isAppDatabaseFileExists() {
        String path = getActiveAccountPath();
        
        if(path == null || path.isEmpty()) {
            if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)  Logger.log(Logger.LEVEL_DEBUG, PathManager.class.getSimpleName(), "isAppDatabaseFileExists", "Active account path found null.");
            return false;
        }
        path = path + "/" + APP_DATABASE_NAME;
        File filePath = new File (path);
        return filePath.exists();
        
        
    }
    
    /**
     * Use this method to obtain all the Account paths.
     * @return List<CynodexAccount>
     */
    public List<CynodexAccount> getAllAccounts() {
        try {
            File rootDir = new File (accountsRootPath);
            // A missing or empty root yields null rather than an empty list, so callers must check
            // for null.
            if(!rootDir.exists()) {
                Logger.log(Logger.LEVEL_IMPORTANT, PathManager.class.getSimpleName(), "getAllAccounts", "Account root path does not exist. Hence No Account.");
                return null;
            }
            
            // Listing all files within root path: LOG.txt, KEY and Individual Account Directories
            File[] accounts = rootDir.listFiles();
            if(accounts == null || accounts.length <= 0) {
                Logger.log(Logger.LEVEL_IMPORTANT, PathManager.class.getSimpleName(), "getAllAccounts", "Account root directory exists but no contents inside. Expected contents are "+LOG_FILE_NAME+",KEY and Accounts directory.");
                return null;
            }
            
            
            // Now our account directoriers might contain many directories.
            int i=0;
            List<CynodexAccount> accountList = new ArrayList<CynodexAccount>();
            for (File f : accounts) {
                // The log, log backup and KEY entries are skipped; every other entry, file or
                // directory, becomes an account. Example: a root holding LOG.txt, KEY, acc1 and
                // acc2 yields two accounts.
                if(LOG_FILE_NAME.equals(f.getName()) || LOG_BACKUP_FILE_NAME.equals(f.getName()) || "KEY".equals(f.getName())) {
                    continue;
                }
                
                CynodexAccount account = new CynodexAccount();
                // The account is filled from the entry's name, the same string form that
                // setLastLoginCynodexAccount stores.
                account.getCynodexAccountFromRepresentation(f.getName());
                accountList.add(account);
                i++;
                Logger.log(Logger.LEVEL_IMPORTANT, PathManager.class.getSimpleName(), "getAllAccounts", "*** ACCOUNT *** "+f.getName());
            }
            Logger.log(Logger.LEVEL_IMPORTANT, PathManager.class.getSimpleName(), "getAllAccounts", "******** "+i+" ACCOUNT FOUND *********");
            return accountList;
        } catch (Exception e) {
            // Any exception while listing gives null, the same result as an empty root.
            Logger.e("Error while getting account path: " +  accountsRootPath + "."+ e.getMessage(), e);
        }
        
        return null;
    }
    
    /**
     * Sets the accounts root path to <files dir>/ACCOUNTS/ for internal memory
     * and to <external_storage>/Android/data/<package>/files/ACCOUNTS/ for external memory
     */
    private static void setAccountsRootPath() {
        
        // With no external path, the root is "<files dir>/ACCOUNTS/".
        if (LoginParameters.getExternalStoragePath() == null || LoginParameters.getExternalStoragePath().isEmpty()) {
            accountsRootPath = FrameworkHelper.getApplicationContext().getFilesDir().getAbsolutePath()
                            + "/" + "ACCOUNTS/";
        } else {
            
            // getExternalFilesDir(null) gives the app's folder on primary external storage. The
            // text from "Android" onward is kept and placed under the user's path. Example:
            // "/storage/emulated/0/Android/data/p/files" with external path "/mnt/sd" gives
            // "/mnt/sd/Android/data/p/files/ACCOUNTS/". The path must contain "Android", or
            // substring is given index -1 and throws.
            String filesRoot = FrameworkHelper.applicationContext.getExternalFilesDir(null).getAbsolutePath();
            filesRoot = filesRoot.substring(filesRoot.indexOf("Android"));
            
            // The trailing-slash test keeps exactly one "/" between the external path and the
            // Android folder.
            accountsRootPath = LoginParameters.getExternalStoragePath().endsWith("/") ? LoginParameters.getExternalStoragePath()
                    + filesRoot + "/"
                    + "ACCOUNTS/" : LoginParameters.getExternalStoragePath()
                    + "/"
                    + filesRoot + "/"
                    + "ACCOUNTS/";
            
        }
    }
    
    /**
     * Returns null before getInstance has run and after destroy or a storage fallback has cleared
     * the root.
     */
    public String getAAccountsRootPath() {
        return accountsRootPath;
    }
    
    /**
     *
     * Check if user has provided external storage path in LoginParameters. If yes, check whether
     * that storage is mounted. If it is, moves any existing data from internal storage to the
     * external storage path specified, unless the external path already holds data. If it is not,
     * falls back to internal storage when data exists there, else notifies the LoginListener.
     *
     */
    public boolean initializeApplicationStorage() {
        
        //check for the sd card requirement
        if(LoginParameters.getExternalStoragePath() == null || LoginParameters.getExternalStoragePath().isEmpty()) {
            // Internal storage needs no check or migration.
            return true;
        }
        
        boolean isSDCardMounted = false;
        // Each line of /proc/mounts describes one mounted filesystem. Any line containing the
        // external path as a substring marks the card as mounted.
        File mountFile = new File("/proc/mounts"); //get list of mounted external storage paths.
        if (mountFile.exists()) {
            try {
                Scanner usbScanner = new Scanner(mountFile);
                while (usbScanner.hasNext()) {
                    String line = usbScanner.nextLine();
                    if (line.contains(LoginParameters.getExternalStoragePath())) {
                        isSDCardMounted = true;
                    }
                    
                }
            } catch (Exception e) {
                // A scan failure leaves the flag false, so execution continues in the not-mounted
                // branch.
                Toast.makeText(FrameworkHelper.applicationContext,
                                "Error occurred while scanning for Sd Cards : " + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
            }
            
        }
        
        String appAccountsInternalRootPath = FrameworkHelper.getApplicationContext().getFilesDir().getAbsolutePath()
                        + "/" + "ACCOUNTS/";
        
        if(!isSDCardMounted) {
            
            // Clearing both the root and the external path makes the next getInstance compute the
            // internal root; the log file path is reset to match.
            if(new File(appAccountsInternalRootPath).exists()) {
                //old app exists in internal directory from which user asked to move it to sdcard
                //but sd card not found..
                //just reset the external memory path
                //proceed with using internal memory
                accountsRootPath = null;
                LoginParameters.setExternalStoragePath(null);
                Logger.resetLogFilePath();
                return true;
                
            } else {
                //no app found and even card also not found.. no need to move forward
                LoginListener loginListener = LoginParameters.getLoginListener();
                // With no listener set, this branch falls through to the final return true,
                // leaving the external path in LoginParameters.
                if(loginListener != null) {
                    //app data not present in internal directory and
                    //sd card also not found.
                    //ask user to confirm the location of sd card
                    accountsRootPath = null;
                    Logger.resetLogFilePath();
                    loginListener.noSDCardFound("No SD Card found at given storage path : "
                                    + LoginParameters.getExternalStoragePath());
                    // The only path that returns false: no card, no internal data and a listener
                    // that has been told.
                    return false;
                }
                
            }
            
        } else {
            //this is case when SD card found
            
            String filesRoot = FrameworkHelper.applicationContext.getExternalFilesDir(null).getAbsolutePath();
            
            filesRoot = filesRoot.substring(filesRoot.indexOf("Android"));
            
            // Built the same way as in setAccountsRootPath, so it matches the root getInstance
            // would compute for this external path.
            String appAccountsExternalRootPath = LoginParameters.getExternalStoragePath().endsWith("/") ? LoginParameters.getExternalStoragePath()
                            + filesRoot + "/"
                            + "ACCOUNTS/" : LoginParameters.getExternalStoragePath()
                            + "/"
                            + filesRoot + "/"
                            + "ACCOUNTS/";
            
            
            File appAccExternalFile = new File(appAccountsExternalRootPath);
            
            if(appAccExternalFile.exists()) {
                // More than two entries counts as data already moved, so a root holding only two
                // entries, such as LOG.txt and KEY, does not stop the migration.
                if(appAccExternalFile.listFiles() != null && appAccExternalFile.listFiles().length > 2) {
                    //a scenario when the data has already been transferred earlier to sdcard...
                    
                    return true;
                }
            }
            
            // If there is no internal data either, nothing is copied and the external location is
            // used from empty.
            if(new File(appAccountsInternalRootPath).exists()) {
                //old app exists in internal directory from which user asked to move it to sdcard
                //SD CARD found... so copy from internal to new sdcard path
                //no need to reset...

                try {
                    Toast.makeText(FrameworkHelper.applicationContext,
                                    "Please wait for the transfer of data from internal storage to SD Card", Toast.LENGTH_LONG).show();
                    
                    // The copy runs before the delete, so the internal data is removed only after
                    // copyDirectory returns normally. An IOException leads to the internal-storage
                    // fallback below.
                    FileHelper.copyDirectory(new File(appAccountsInternalRootPath), new File(appAccountsExternalRootPath));
                    FileHelper.deleteFile(new File(appAccountsInternalRootPath));
                    String message = "Application data found in internal memory. Internal memory data copied to sd card and continuing with data in SD Card";
                    Logger.log(Logger.LEVEL_IMPORTANT, PathManager.class.getSimpleName(), "initializeApplicationStorage", message);
                    Logger.log(Logger.LEVEL_IMPORTANT, PathManager.class.getSimpleName(), "initializeApplicationStorage", "Data Copied From :"+appAccountsInternalRootPath+" To: " + appAccountsExternalRootPath);
                    
                } catch (IOException e) {
                    Logger.log(Logger.LEVEL_ERROR, PathManager.class.getSimpleName(), "initializeApplicationStorage", "Error while copying existing app directory from internal memory to external SD Card."+
                                    e.getMessage());
                    //proceed with using internal memory
                    accountsRootPath = null;
                    LoginParameters.setExternalStoragePath(null);
                    Logger.resetLogFilePath();
                    return true;
                }
            }
            
        }
        
        
        return true;
    }
    
    /**
     * Deletes every entry in the root except the log, log backup and KEY entries, and does nothing
     * when the root is null, missing or empty. activeAccount is left unchanged.
     */
    public void resetAccountRootDirectory() {
        try {
            if(getAAccountsRootPath() == null) {
                return;
            }
            File rootDir = new File(getAAccountsRootPath());
            if(!rootDir.exists()) {
                Logger.log(Logger.LEVEL_IMPORTANT, PathManager.class.getSimpleName(), "resetAccountRootDirectory", "Account root directory does not exist. No reset required.");
                return;
            }
            
            // Listing all files within root path: LOG.txt, KEY and Individual Account Directories
            File[] accounts = rootDir.listFiles();
            if(accounts == null || accounts.length <= 0) {
                Logger.log(Logger.LEVEL_IMPORTANT, PathManager.class.getSimpleName(), "resetAccountRootDirectory", "Account root directory exists but no contents inside. Expected contents are "+LOG_FILE_NAME+",KEY and Accounts directory.");
                return;
            }
            
            
            // Now our account directoriers might contain many directories.
            int i=0;
            for (File f : accounts) {
                if(LOG_FILE_NAME.equals(f.getName()) || LOG_BACKUP_FILE_NAME.equals(f.getName()) || "KEY".equals(f.getName())) {
                    continue;
                }
                
                // Account entries are deleted with FileHelper.deleteFile, which is also used on
                // the whole internal root during migration.
                FileHelper.deleteFile(f);
                i++;
                Logger.log(Logger.LEVEL_IMPORTANT, PathManager.class.getSimpleName(), "resetAccountRootDirectory", "*** ACCOUNT *** "+f.getName());
            }
            Logger.log(Logger.LEVEL_IMPORTANT, PathManager.class.getSimpleName(), "resetAccountRootDirectory", "******** "+i+" ACCOUNT FOUND *********");
        } catch (Exception e) {
            Logger.e("Error while resetting Account root directory."+ e.getMessage(), e);
        }
    }
    
    
    
    
    /**
     * Stores the account's path string in the private "CYNODEX_ACCOUNT" preferences, or removes
     * the entry when given null; commit writes synchronously before returning.
     */
    public void setLastLoginCynodexAccount(CynodexAccount cynodexAccount){
        SharedPreferences sharedPrefs = FrameworkHelper.getApplicationContext().getSharedPreferences("CYNODEX_ACCOUNT",Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        
        if(cynodexAccount == null){
            prefsEditor.remove("LAST_LOGGED_IN_ACCOUNT");
        }else{
            prefsEditor.putString("LAST_LOGGED_IN_ACCOUNT",cynodexAccount.getAccountPath());
        }
        prefsEditor.commit();
    }

    public CynodexAccount getLastLoginCynodexAccount(){
        SharedPreferences sharedPrefs = FrameworkHelper.getApplicationContext().getSharedPreferences("CYNODEX_ACCOUNT",Activity.MODE_PRIVATE);
        String accountPath = sharedPrefs.getString("LAST_LOGGED_IN_ACCOUNT",null);
        // Null when nothing is stored or the entry was removed by passing null to
        // setLastLoginCynodexAccount.
        if(accountPath == null){
            return null;
        }
        CynodexAccount cynodexAccount = new CynodexAccount();
        // A new account is rebuilt from the stored string, the same way getAllAccounts builds one
        // from a directory name.
        cynodexAccount.getCynodexAccountFromRepresentation(accountPath);
        return cynodexAccount;
    }
}
