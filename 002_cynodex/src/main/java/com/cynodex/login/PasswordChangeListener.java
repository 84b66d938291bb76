package com.cynodex.login;

/**
 * <p>
 * Interface to handle callbacks
 * on password change implementation.
 */
public interface PasswordChangeListener {
    /**
     * <p>Called when the request to handle password change
     * is triggered.</p>
     */
    void handlePasswordChange();
}
