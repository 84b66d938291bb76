/*
 * Keeps one account's user name, company and server URL and turns them into a single path string.
 * That string is built once, cached and can be parsed back. Equality, hashing, toString and the
 * account's directory under the accounts root all come from it. deleteAccount removes that
 * directory and clears the last-login account.
 */
package com.cynodex.login;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.cynodex.logger.Logger;
import com.cynodex.utils.FileHelper;
import com.cynodex.utils.PathManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

/**
 * Value Object holding Account details
 * Each login be it emailId, Cynodex etc. with user name and serverUrl
 * The account path is user name, company and Base64 encoded server URL joined by "@@".
 */
public class CynodexAccount {

    private String userName;
    private String company;
    private String serverUrl;
    /**
     * Cached path; null until getAccountPath builds it or the parse method stores its input.
     */
    private String representation;

    public String getCompany() {
        return company;
    }

    public String getUserName() {
        return userName;
    }

    public String getServerUrl() {
        return serverUrl;
    }


    public CynodexAccount() {

    }

    public CynodexAccount(String userName, String company, String serverUrl) {
        this.userName = userName;
        this.company = company;
        this.serverUrl = serverUrl;
        representation = null;
    }

    private static final String PATH_SEPARATOR = "@@";

    public String getAccountPath() {
        if (Strings.isNullOrEmpty(representation)) {
            Joiner joiner = Joiner.on(PATH_SEPARATOR).skipNulls();
            // Base64 output contains no '@', so the encoded URL cannot contain the separator.
            byte[] bytesEncoded = Base64.encodeBase64(serverUrl.getBytes());
            representation = joiner.join(userName, company, new String(bytesEncoded));
        }
        return representation;
    }

    /**
     * Overwrites this object's fields from a path string. It needs at least three "@@"-separated
     * parts, or reading elements[2] throws. The input becomes the cached path, so getAccountPath
     * returns it unchanged.
     */
    public void getCynodexAccountFromRepresentation(String representation) {

        String[] elements = representation.split(PATH_SEPARATOR);
        userName = elements[0];
        company = elements[1];
        this.representation = representation;
        byte[] valueDecoded = org.apache.commons.codec.binary.Base64.decodeBase64(elements[2].getBytes());
        serverUrl = new String(valueDecoded);
    }


    public void deleteAccount() {
        String rootPath = PathManager.getInstance().getAAccountsRootPath()
                + getAccountPath();

        String logMessage = "Application database file for Account :" + company + "/" + userName;

        File accRootFile = new File(rootPath);
        if (accRootFile.exists()) {
            try {
                FileHelper.deleteFile(accRootFile);
                Logger.log(Logger.LEVEL_IMPORTANT, CynodexAccount.class.getName(),
                        "deleteAccount", logMessage + " deletion success");
            } catch (IOException e) {
                // Failure is only logged; the method still goes on and returns normally.
                Logger.e("IOException caught while deleting Account root directory :"
                        + logMessage, e);
            }
        }

        // Runs whether the directory existed, was deleted or failed to delete.
        PathManager.getInstance().setLastLoginCynodexAccount(null);

    }

    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;
        if (object instanceof CynodexAccount) {
            // Comparing paths keeps equals consistent with hashCode.
            isEqual = getAccountPath().equals(((CynodexAccount) object).getAccountPath());
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        return getAccountPath().hashCode();
    }

    @Override
    public String toString() {
        return getAccountPath();
    }


}
