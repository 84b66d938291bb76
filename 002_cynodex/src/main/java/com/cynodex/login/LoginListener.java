package com.cynodex.login;

import java.util.List;

/**
 * <p>
 * Interface to handle callbacks
 * on successful/failure login and
 * successful/failure in authentication
 * and activation.
 * </p>
 */
public interface LoginListener {
    /**
     * <p>User login successful.
     * Need to invoke application's main activity.</p>
     */
    void loginSuccessful();

    /**
     * <p>User cancelled login.</p>
     */
    void loginCancelled();

    /**
     * <p>User login failed.
     * Can be because of
     * <ul>
     * <li>Authentication unsuccessful.</li>
     * <li>Device Activation done but metadata not downloaded</li>
     * <li>Replicated table entries not in the database</li>
     * <li>Parse failure of metadata</li>
     * <li>Parse failure of device management properties.</li>
     * </ul>
     * </p>
     *
     * @param errorMessage Error Message
     */
    void loginFailure(String errorMessage);

    /**
     * <p>User authentication and activation successful.
     * But further tasks pending.
     * </p>
     */
    void authenticateAndActivationSuccessful();

    /**
     * <p>User authentication and activation failed.</p>
     *
     * @param errorMessage Error Message
     */
    void authenticateAndActivationFailure(String errorMessage);

    /**
     * <p>User can invoke application named activity selection
     * screen if the Login Screen Type is set to CUSTOM and
     * the login type selected is not CYNODEX_ID.</p>
     */
    void invokeAppLoginActivity(boolean multiAccLogin);


    /**
     * external sd card unable be accessed/not found if external storage path configured
     * passed storage path is set
     * @param storagePathAsText
     */
    void noSDCardFound(String storagePathAsText);

    /**
     * In case of Multiple Account enabled, for Account selection revert to Multi Account Screen
     * @param Accountlist of available accounts
     */
    void invokeMultiAccountActivity(List<CynodexAccount> Accountlist);
}
