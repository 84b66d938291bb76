package com.cynodex.login;

import android.content.Context;

import com.cynodex.model.InitialURL;
import com.cynodex.utils.UITheme;

import java.io.InputStream;
import java.util.Vector;

/**
 * <p>
 * This class is used for customizing the Login parameters.
 * The following parameters are considered:
 * </p>
 * <ul>
 * <li>Login Type            : Type of Login. Default is CYNODEX_ID.</li>
 * <li>Login Screen Type     : Type of Cynodex login screen to be invoked. Default is CYNODEX_STANDARD_SCREEN.</li>
 * <li>App Title             : Title to be displayed in the application.</li>
 * <li>Logo Stream           : Logo stream.</li>
 * <li>URL of the server     : If null, the login screen will have an option to enter the URL.</li>
 * <li>Company               : If null, the login screen will have an option to enter the Company name.</li>
 * <li>Device Type           : If null, the login screen will have an option to select the Device Type.</li>
 * <li>Show Company Field    : Whether or not to show the company field.</li>
 * <li>Show Device Type      : Whether or not to show the device type.</li>
 * <li>Login username        : If null, the login screen will have an option to enter the CynodexUserId/ADSUserId.</li>
 * <li>Login password        : If null, the login screen will have an option to enter the CynodexId password/ADS password.</li>
 * <li>ADS domain            : If null, the login screen will have an option to enter the ADS domain.</li>
 * <li>Meta data             : Default is null.</li>
 * <li>Demo Mode Required    : Should the demo mode be triggered</li>
 * <li>Demo Mode Listener    : Listener used to handle demo requests</li>
 * <li>Demo Data             : Demo Data Used in demo mode</li>
 * </ul>
 */
public class LoginParameters {

    public enum LOGIN_TYPE {
        CYNODEX_ID, ADS, SAP, CUSTOM, EMAIL, SAML2, O_AUTH
    }

    public enum LOGIN_SCREEN_TYPE {
        CYNODEX_STANDARD_SCREEN, CUSTOM
    }

    public enum LOGIN_MODE {
        CYNODEX_ID_AUTH_ACTIVATE, CYNODEX_ID_LOCAL_AUTH, CYNODEX_ID_FORGOT_PASSWORD_REAUTH
    }

    public enum DEVICE_TYPE {
        ANDROID_PHONE, ANDROID_TABLET, GOOGLE_GLASS
    }

    /**
     * All settings are static, so one set of values is shared by the whole process and each setter
     * replaces the previous value. getCurrentLoginType falls back to the first element of this
     * array, so it must hold at least one entry whenever the current type is null.
     */
    private static LOGIN_TYPE[] loginTypes = new LOGIN_TYPE[]{LOGIN_TYPE.CYNODEX_ID};
    private static LOGIN_TYPE currentLoginType = LOGIN_TYPE.CYNODEX_ID;
    private static String url;
    private static String company;
    private static String companyAlias;
    /**
     * Defaults are the phone device type, a shown company field and a hidden device type field.
     */
    private static DEVICE_TYPE deviceType = DEVICE_TYPE.ANDROID_PHONE;
    private static LOGIN_SCREEN_TYPE loginScreenType = LOGIN_SCREEN_TYPE.CYNODEX_STANDARD_SCREEN;
    private static boolean showCompany = true;
    private static boolean showDeviceType = false;
    private static String metaData;
    private static LoginListener loginListener;
    private static String appTitle;
    private static InputStream logo;

    /**
     * Demo mode is off until setDemoModeRequired(true) is called.
     */
    private static boolean demoModeRequired = false;

    private static DemoModeListener demoModeListener;
    private static String demoData;
    private static String appName;
    private static String appVersion;
    private static LOGIN_MODE loginMode;

    /**
     * These two start as empty strings rather than null, unlike the other string settings. Their
     * setters still accept null.
     */
    private static String customLoginInputString = "";
    private static String frontendId = "";
    private static String cynodexUserId;
    private static String cynodexPassword;
    private static String adsUserId;
    private static String adsPassword;
    private static String adsDomain;
    private static String sapPort;
    private static String md5Password;
    private static String deviceId;
    private static Context context;

    /**
     * Zero until setAutoSyncTime is called. The value is stored without range checks.
     */
    private static int autoSyncTime = 0;
    private static InputStream customThemeResource;
    private static UITheme.THEME uiTheme;
    private static InputStream loginBackgroundImageResource;
    /**
     * Starts as an empty vector, so getInitialURLs returns null only after setInitialURLs(null).
     * The vector is handed out and taken in by reference.
     */
    private static Vector<InitialURL> initialURLs = new Vector<>();
    private static String sslCertString = null;

    private static String externalStoragePath = null;
    private static boolean isMultiAccEnabled = false;
    private static String firstName;
    private static String lastName;
    private static String email;

    private static String jwtToken;


    /**
     * Password-less login is allowed unless enablePasswordLessLogin(false) is called.
     */
    private static boolean allowPasswordLessLogin = true;

    private static boolean handlePasswordChange = false;
    private static PasswordChangeListener passwordChangeListener = null;

    /**
     * Auto-upgrade is on unless setAutoUpgrade(false) is called.
     */
    private static boolean autoUpgrade = true;

    public static String getMetaData() {
        return metaData;
    }

    /**
     * Certificate auto-trust is off unless setAutoTrustCertificate(true) is called.
     */
    private static boolean autoTrustCertificate = false;

    /**
     * XML and JSON metadata share this single field. Setting one format replaces the other, and
     * both getters return the last value stored.
     */
    private static void setMetaData(String metaData) {
        LoginParameters.metaData = metaData;
    }

    /**
     * <p>Returns the meta data as an XML or JSON format.</p>
     *
     * @return Returns the Meta data as an XML or JSON format.
     */
    public static String getMetaDataXml() {
        return getMetaData();
    }

    /**
     * <p>Used to set Meta data in XML format.</p>
     *
     * @param metaDataXml The metaDataXml to set.
     */
    public static void setMetaDataXml(String metaDataXml) {
        // Stored exactly as given. Unlike the JSON setter, null stays null and whitespace is kept.
        setMetaData(metaDataXml);
    }

    /**
     * <p>Returns the meta data as an XML or JSON format.</p>
     *
     * @return Returns the Meta data as an XML or JSON format.
     */
    public static String getMetaDataJson() {
        return getMetaData();
    }

    /**
     * <p>Used to set Meta data in JSON format. Null or blank input is stored as "{}".</p>
     *
     * @param metaDataJson The metaDataJson to set.
     */
    public static void setMetaDataJson(String metaDataJson) {
        // Blank input becomes an empty JSON object and other input is trimmed. Null or "   " is
        // stored as {}, and "  {"a":1} " as {"a":1}.
        if (metaDataJson == null || metaDataJson.trim().isEmpty()) {
            metaDataJson = "{}";
        }
        setMetaData(metaDataJson.trim());
    }

    /**
     * @return Returns the currentLoginType.
     */
    public static LOGIN_TYPE getCurrentLoginType() {
        // A null current type is replaced by the first configured type and stored, so
        // setCurrentLoginType(null) makes the next read return loginTypes[0]. An empty array
        // throws ArrayIndexOutOfBoundsException here.
        if (currentLoginType == null) {
            currentLoginType = loginTypes[0];
        }
        return currentLoginType;
    }

    /**
     * @param currentLoginType The currentLoginType to set.
     */
    public static void setCurrentLoginType(LOGIN_TYPE currentLoginType) {
        LoginParameters.currentLoginType = currentLoginType;
    }

    /**
     * @return Returns the loginTypes.
     */
    public static LOGIN_TYPE[] getLoginTypes() {
        return loginTypes;
    }

    /**
     * @param loginTypes The loginTypes to set.
     */
    public static void setLoginTypes(LOGIN_TYPE[] loginTypes) {
        // The array is kept by reference, not copied. Later changes to its elements show through
        // getLoginTypes and the fallback above. Setting a new array leaves an already chosen
        // current type unchanged.
        LoginParameters.loginTypes = loginTypes;
    }

    /**
     * @return Returns the loginScreenType.
     */
    public static LOGIN_SCREEN_TYPE getLoginScreenType() {
        return loginScreenType;
    }

    /**
     * @param loginScreenType The loginScreenType to set.
     */
    public static void setLoginScreenType(LOGIN_SCREEN_TYPE loginScreenType) {
        LoginParameters.loginScreenType = loginScreenType;
    }

    /**
     * @return Returns the url.
     */
    public static String getUrl() {
        return url;
    }

    /**
     * @param url The url to set.
     */
    public static void setUrl(String url) {
        LoginParameters.url = url;
    }

    /**
     * @return Returns the company.
     */
    public static String getCompany() {
        return company;
    }

    /**
     * @param company The company to set.
     */
    public static void setCompany(String company) {
        LoginParameters.company = company;
    }

    /**
     * @return Returns the deviceType.
     */
    public static DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    /**
     * @param deviceType The deviceType to set.
     */
    public static void setDeviceType(DEVICE_TYPE deviceType) {
        LoginParameters.deviceType = deviceType;
    }

    /**
     * @return Returns the showCompany.
     */
    public static boolean isShowCompanyField() {
        return showCompany;
    }

    /**
     * @param showCompany The showCompany to set.
     */
    public static void showCompanyField(boolean showCompany) {
        LoginParameters.showCompany = showCompany;
    }

    /**
     * @return Returns the showDeviceType.
     */
    public static boolean isShowDeviceTypeField() {
        return showDeviceType;
    }

    /**
     * @param showDeviceType The showDeviceType to set.
     */
    public static void showDeviceTypeField(boolean showDeviceType) {
        LoginParameters.showDeviceType = showDeviceType;
    }

    /**
     * @return Returns the appName.
     */
    public static String getAppName() {
        return appName;
    }

    /**
     * @param appName The appName to set.
     */
    public static void setAppName(String appName) {
        LoginParameters.appName = appName;
    }

    /**
     * @return Returns the appVersion.
     */
    public static String getAppVersion() {
        return appVersion;
    }

    /**
     * @param appVersion The appVersion to set.
     */
    public static void setAppVersion(String appVersion) {
        LoginParameters.appVersion = appVersion;
    }

    /**
     * @return Returns the appTitle.
     */
    public static String getAppTitle() {
        return appTitle;
    }

    /**
     * @return Returns the loginMode.
     */
    public static LOGIN_MODE getLoginMode() {
        // A null mode defaults to CYNODEX_ID_AUTH_ACTIVATE and is stored, so setLoginMode(null)
        // resets to that default on the next read.
        if (loginMode == null) {
            loginMode = LOGIN_MODE.CYNODEX_ID_AUTH_ACTIVATE;
        }
        return loginMode;
    }

    /**
     * @param loginMode The loginMode to set.
     */
    public static void setLoginMode(LOGIN_MODE loginMode) {
        LoginParameters.loginMode = loginMode;
    }

    /**
     * @param appTitle The appTitle to set.
     */
    public static void setAppTitle(String appTitle) {
        LoginParameters.appTitle = appTitle;
    }

    /**
     * @return Returns the logo.
     */
    public static InputStream getLogo() {
        return logo;
    }

    /**
     * @param logo The logo to set.
     */
    public static void setLogo(InputStream logo) {
        // The stream is only held here, not read, copied or closed. An InputStream can usually be
        // consumed once, so a second reader needs a fresh stream.
        LoginParameters.logo = logo;
    }

    /**
     * @return Returns the loginListener.
     */
    public static LoginListener getLoginListener() {
        return loginListener;
    }

    /**
     * @param loginListener The loginListener to set.
     */
    public static void setLoginListener(LoginListener loginListener) {
        LoginParameters.loginListener = loginListener;
    }

    /**
     * @return the demoModeRequired
     */
    public static boolean isDemoModeRequired() {
        return demoModeRequired;
    }

    /**
     * @param demoModeRequired the demoModeRequired to set
     */
    public static void setDemoModeRequired(boolean demoModeRequired) {
        LoginParameters.demoModeRequired = demoModeRequired;
    }

    /**
     * @return the demoModeListener
     */
    public static DemoModeListener getDemoModeListener() {
        return demoModeListener;
    }

    /**
     * @param demoModeListener the demoModeListener to set
     */
    public static void setDemoModeListener(DemoModeListener demoModeListener) {
        LoginParameters.demoModeListener = demoModeListener;
    }

    /**
     * @return the demoData
     */
    public static String getDemoData() {
        return demoData;
    }

    /**
     * @param demoData the demoData to set
     */
    public static void setDemoData(String demoData) {
        LoginParameters.demoData = demoData;
    }


    /**
     * <p>Used to assign User name and password of the Cynodex User.</p>
     *
     * @param cynodexUserId
     * @param cynodexPassword
     */
    public static void setCynodexIdCredentials(String cynodexUserId, String cynodexPassword) {
        // Both values are replaced together. Passing null for either clears it.
        LoginParameters.cynodexUserId = cynodexUserId;
        LoginParameters.cynodexPassword = cynodexPassword;
    }

    /**
     * <p>Used to assign User id, password, and domain of the ADS User.</p>
     *
     * @param adsUserId
     * @param adsPassword
     * @param adsDomain
     */
    public static void setADSCredentials(String adsUserId, String adsPassword, String adsDomain) {
        // All three ADS values are replaced together, nulls included.
        LoginParameters.adsUserId = adsUserId;
        LoginParameters.adsPassword = adsPassword;
        LoginParameters.adsDomain = adsDomain;
    }

    /**
     * <p>Returns User Id of the Cynodex User.</p>
     *
     * @return
     */
    public static String getCynodexUserId() {
        return cynodexUserId;
    }

    /**
     * <p>Used to assign User id of the Cynodex User.</p>
     *
     * @param cynodexUserId
     */
    public static void setCynodexUserId(String cynodexUserId) {
        LoginParameters.cynodexUserId = cynodexUserId;
    }

    /**
     * <p>Returns Password of the Cynodex User.</p>
     *
     * @return
     */
    public static String getCynodexPassword() {
        return cynodexPassword;
    }

    /**
     * <p>Used to assign cynodex password.</p>
     *
     * @param cynodexPassword The cynodexPassword to set.
     */
    public static void setCynodexPassword(String cynodexPassword) {
        LoginParameters.cynodexPassword = cynodexPassword;
    }

    /**
     * <p>Returns User id of the ADS User.</p>
     *
     * @return Returns the adsUserId.
     */
    public static String getADSUserId() {
        return adsUserId;
    }

    /**
     * <p>Used for assigning User id of the ADS User.</p>
     *
     * @param adsUserId The adsUserId to set.
     */
    public static void setADSUserId(String adsUserId) {
        LoginParameters.adsUserId = adsUserId;
    }

    /**
     * <p>Returns Password of the ADS User.</p>
     *
     * @return Returns the adsPassword.
     */
    public static String getADSPassword() {
        return adsPassword;
    }

    /**
     * Helper method for setting ADS Password</p>
     *
     * @param adsPassword The adsPassword to set.
     */
    public static void setADSPassword(String adsPassword) {
        LoginParameters.adsPassword = adsPassword;
    }

    /**
     * <p>Returns domain of the ADS User.</p>
     *
     * @return Returns the adsDomain.
     */
    public static String getADSDomain() {
        return adsDomain;
    }

    /**
     * <p>Used for assigning domain of the ADS User.</p>
     *
     * @param adsDomain The adsDomain to set.
     */
    public static void setADSDomain(String adsDomain) {
        LoginParameters.adsDomain = adsDomain;
    }

    /**
     * @return deviceId
     */
    public static String getDeviceId() {
        return deviceId;
    }

    /**
     * <p>Sets Md5Password of the Cynodex User.</p>
     */
    public static void setMD5Password(String password) {

        // Stored exactly as passed; this class computes no digest.
        md5Password = password;
    }

    /**
     * @return Md5Password of the Cynodex User.</p>
     */
    public static String getMD5Password() {
        return md5Password;
    }

    /**
     * <p>Used for assigning device id.</p>
     */
    public static void setDeviceId(String deviceId) {
        LoginParameters.deviceId = deviceId;
    }

    /**
     * <p>Returns the context.</p>
     *
     * @return
     */
    public static Context getContext() {
        return context;
    }

    public static String getFirstName() {
        return firstName;
    }
    public static void setFirstName(String firstName) {
        LoginParameters.firstName = firstName;
    }

    public static String getLastName() {
        return lastName;
    }

    public static void setLastName(String lastName) {
        LoginParameters.lastName = lastName;
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String email) {
        LoginParameters.email = email;
    }

    /**
     * <p>Used for setting context.</p>
     *
     * @param context The context to set.
     */
    public static void setContext(Context context) {
        // The context stays in a static field for as long as the class is loaded. A later call
        // replaces it.
        LoginParameters.context = context;
    }

    public static Vector<InitialURL> getInitialURLs() {
        return initialURLs;
    }

    public static void setInitialURLs(Vector<InitialURL> initialURLVector) {
        initialURLs = initialURLVector;
    }

    /**
     * Accepts null, which replaces the empty-string default.
     */
    public static void setCustomLoginInput(String inputString) {
        customLoginInputString = inputString;
    }

    public static String getCustomLoginInput() {
        return customLoginInputString;
    }

    public static String getFrontEndId() {
        return frontendId;
    }

    public static void setFrontEndId(String FrontEndId) {
        frontendId = FrontEndId;
    }


    public static int getAutoSyncTime() {
        return autoSyncTime;
    }

    /**
     * Set the SyncTime to request server
     *
     * @param autoSyncTime
     */
    public static void setAutoSyncTime(int autoSyncTime) {
        LoginParameters.autoSyncTime = autoSyncTime;
    }

    public static String getSSLCert() {
        return sslCertString;
    }

    /**
     * The certificate content is kept as a string. Null, the default, means none has been set.
     */
    public static void setSSLCert(String sslContent) {
        sslCertString = sslContent;
    }

    /**
     * Like the logo, these streams are only stored; nothing here reads or closes them.
     */
    public static void setCustomThemeResource(InputStream is) {
        customThemeResource = is;
    }

    public static void setUITheme(UITheme.THEME theme) {
        uiTheme = theme;
    }

    public static void setLoginBackgroundImageResource(InputStream is) {
        loginBackgroundImageResource = is;
    }

    public static InputStream getCustomThemeResource() {
        return customThemeResource;
    }

    public static UITheme.THEME getUITheme() {
        return uiTheme;
    }

    /**
     * Return loginBackgroundImageResource
     *
     * @return InputStream
     */
    public static InputStream getLoginBackgroundImageResource() {
        return loginBackgroundImageResource;
    }

    public static String getCompanyAlias() {
        return companyAlias;
    }

    public static void setCompanyAlias(String alias) {
        companyAlias = alias;
    }

    public static String getExternalStoragePath() {
        return externalStoragePath;
    }

    /**
     * Sets the external storage path.
     *
     * @param path
     */
    public static void setExternalStoragePath(String path) {
        externalStoragePath = path;
    }

    /**
     * Initialize multiple account login and account list management
     */
    public static void enableMultiAccount() {
        // There is no matching disable call, so once enabled, multi-account stays on for the rest
        // of the process.
        isMultiAccEnabled = true;
    }

    public static boolean isMultiAccEnabled() {
        return isMultiAccEnabled;
    }

    /**
     * @param isHandlePasswordChange set to true when application would like to handle password change implementation
     */
    public static void setHandlePasswordChanged(boolean isHandlePasswordChange) {
        // This flag and the listener are stored independently. Nothing here checks that a listener
        // is set when the flag is true.
        handlePasswordChange = isHandlePasswordChange;
    }

    public static boolean getHandlePasswordChanged() {
        return handlePasswordChange;
    }

    public static PasswordChangeListener getPasswordChangeListener() {
        return passwordChangeListener;
    }

    /**
     * <p>Set listener for password change implementation to be handled by the Application</p>
     *
     * @param passwordChangeListener
     */
    public static void setPasswordChangeListener(PasswordChangeListener passwordChangeListener) {
        LoginParameters.passwordChangeListener = passwordChangeListener;
    }

    /**
     * <p>Set to true to allow password-less login</p>
     * <p>Default is set to true</p>
     */
    public static void enablePasswordLessLogin(boolean value) {
        allowPasswordLessLogin = value;
    }

    /**
     * To check if password-less login is allowed.
     *
     * @return Returns true if password-less login allowed else false.
     */
    public static boolean passwordLessLoginAllowed() {
        return allowPasswordLessLogin;
    }


    public static boolean isAutoUpgrade() {
        return autoUpgrade;
    }

    public static void setAutoUpgrade(boolean autoUpgrade) {
        LoginParameters.autoUpgrade = autoUpgrade;
    }


    public static boolean isAutoTrustCertificate() {
        return autoTrustCertificate;
    }

    public static void setAutoTrustCertificate(boolean value) {
        autoTrustCertificate = value;

    }

    public static String getJwtToken() {
        return jwtToken;
    }

    public static void setJwtToken(String token) {
        LoginParameters.jwtToken = token;
    }

}
