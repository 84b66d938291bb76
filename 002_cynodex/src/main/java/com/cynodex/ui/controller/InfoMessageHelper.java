package com.cynodex.ui.controller;

import com.cynodex.core.FrameworkManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.logger.Logger;
import com.cynodex.model.InfoMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Static queries over the INFO_MESSAGE table. The read and count methods return an empty list or 0
 * when there is no data manager or the query throws, and only log the error.
 */
public class InfoMessageHelper {

    public static List<InfoMessage> getAllInfoMessages() {

        List<InfoMessage> infoMessageList = new ArrayList<>();

        FrameworkManager frameworkManager = FrameworkManager.getInstance();
        IDataManager dataManager = frameworkManager.getDataManager();
        if(null == dataManager) {
            return infoMessageList;
        }

        try {
            IDataStructure[] dataStructure = dataManager.get("INFO_MESSAGE", new String[]{"TIME_STAMP"});
            if (dataStructure != null) {
                for (final IDataStructure structure : dataStructure) {
                    // Every returned structure is cast to InfoMessage, so the table's rows must
                    // map to that type.
                    infoMessageList.add((InfoMessage) structure);
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        return infoMessageList;
    }

    /**
     * Same as getAllInfoMessages() but limited to rows whose BE_LID equals beLid. A null beLid is
     * concatenated as the text null, giving BE_LID = 'null'.
     */
    public static List<InfoMessage> getAllInfoMessages(String beLid) {

        List<InfoMessage> infoMessageList = new ArrayList<>();

        FrameworkManager frameworkManager = FrameworkManager.getInstance();
        IDataManager dataManager = frameworkManager.getDataManager();
        if(null == dataManager) {
            return infoMessageList;
        }

        try {
            // Quotes are doubled so the id cannot break out of the SQL literal
            String escapedBeLid = (beLid != null) ? beLid.replace("'", "''") : null;
            // For example, ab'c is sent as BE_LID = 'ab''c'.
            IDataStructure[] dataStructure = dataManager.get("INFO_MESSAGE", "BE_LID = '" + escapedBeLid + "'", new String[]{"TIME_STAMP"});
            if (dataStructure != null) {
                for (final IDataStructure structure : dataStructure) {
                    infoMessageList.add((InfoMessage) structure);
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        return infoMessageList;
    }

    /**
     * Removes every row of INFO_MESSAGE. Only DBException is caught here.
     */
    public static void deleteAllInfoMessages() {

        FrameworkManager fm = FrameworkManager.getInstance();
        IDataManager dataManager = fm.getDataManager();
        try {
            dataManager.delete("INFO_MESSAGE");
        } catch (DBException ex) {
            Logger.e(ex.getMessage());
        }
    }

    public static int countAllInfoMessages() {

        int totalInfoMessages = 0;

        FrameworkManager frameworkManager = FrameworkManager.getInstance();
        IDataManager dataManager = frameworkManager.getDataManager();
        if (null == dataManager) {
            return totalInfoMessages;
        }

        try {
            // A null condition counts all rows.
            totalInfoMessages = dataManager.count("INFO_MESSAGE", null);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        return totalInfoMessages;
    }

    public static int countErrorInfoMessages() {

        int totalErrorInfoMessages = 0;

        FrameworkManager frameworkManager = FrameworkManager.getInstance();
        IDataManager dataManager = frameworkManager.getDataManager();
        if(null == dataManager) {
            return totalErrorInfoMessages;
        }

        try {
            // Counts only rows whose CATEGORY is exactly FAILURE.
            totalErrorInfoMessages = dataManager.count("INFO_MESSAGE", "CATEGORY = 'FAILURE'");
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        return totalErrorInfoMessages;
    }

}
