package com.cynodex.model;

import com.cynodex.database.DBException;
import com.cynodex.logger.Logger;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.PathManager;

import java.io.File;

public class AttachmentItem extends DataStructure {

	public static final String UID = "UID";
	public static final String MIME_TYPE = "MIME_TYPE";
	public static final String FILE_NAME = "FILE_NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String URL = "URL";
	public static final String EXTERNAL_URL = "EXTERNAL_URL";
	public static final String URL_REQUIRES_AUTH = "URL_REQUIRES_AUTH";
	public static final String LOCAL_PATH = "LOCAL_PATH";
	public static final String NO_CACHE = "NO_CACHE";
	public static final String AUTO_DOWNLOAD = "AUTO_DOWNLOAD";
	public static final String ATTACHMENT_STATUS = "ATTACHMENT_STATUS";
	public static final String CUSTOM_FIELD_1 = "CUSTOM_FIELD_1";
	public static final String CUSTOM_FIELD_2 = "CUSTOM_FIELD_2";
	public static final String TAG1 = "TAG1";
	public static final String TAG2 = "TAG2";
	public static final String TAG3 = "TAG3";
	public static final String TAG4 = "TAG4";
	public static final String TAG5 = "TAG5";

	/**
	 * Stored by ordinal in the INTEGER ATTACHMENT_STATUS column, so new constants must only be
	 * appended. Reordering or inserting one changes the meaning of saved rows; a stored 3 reads as
	 * ERROR_IN_DOWNLOAD today.
	 */
	public enum ATTACHMENT_ITEM_STATUS {
		// Default status of created attachment item
		DEFAULT,
		// States for download direction
		QUEUED_FOR_DOWNLOAD, DOWNLOADED, ERROR_IN_DOWNLOAD,
		// States for upload direction
		SAVED_FOR_UPLOAD, UPLOADED, ERROR_IN_UPLOAD,
		// State for deletion
		MARKED_FOR_DELETE
	};

	public static final String[] PRIMARY_KEYS = new String[] { "LID" };

	public static final String[] GID_FIELDS = new String[] { UID };
	/**
	 * Names, types and mandatory flags are parallel arrays of 23 entries each. ATTACHMENT_STATUS
	 * sits at index 15 and is the only INTEGER among the attachment fields, matching the Long used
	 * by the status accessors.
	 */
	public static final String[] FIELD_NAMES = new String[] { "LID", "FID",
			"TIME_STAMP", "OBJECT_STATUS", "SYNC_STATUS", UID, MIME_TYPE,
			FILE_NAME, DESCRIPTION, URL, EXTERNAL_URL, URL_REQUIRES_AUTH,
			LOCAL_PATH, NO_CACHE, AUTO_DOWNLOAD, ATTACHMENT_STATUS,
			CUSTOM_FIELD_1, CUSTOM_FIELD_2, TAG1, TAG2, TAG3, TAG4, TAG5 };
	public static final String[] FIELD_TYPES = new String[] { "TEXT", "TEXT",
			"INTEGER", "INTEGER", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT",
			"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "INTEGER", "TEXT",
			"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT" };
	/**
	 * Only the first two entries, LID and FID, are marked mandatory.
	 */
	public static final boolean[] MANDATORY_FIELDS = new boolean[] { true,
			true, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false,
			false, false, false, false };

	/**
	 * Passes false for the LID flag and supplies no field arrays here.
	 */
	public AttachmentItem(String tableName) throws DBException {
		super(tableName, false);
	}

	public AttachmentItem(String name, boolean createLID, String fieldNames[],
			String fieldTypes[], String gidFieldNames[]) {
		super(name, createLID, fieldNames, fieldTypes, gidFieldNames);
	}

	/**
	 * Returns ID defined for attachment.
	 * 
	 * @return The attachment ID.
	 */
	public String getUid() {
		return (String) getField(UID);
	}

	/**
	 * Sets ID defined for attachment.
	 * 
	 * @param uid
	 *            The attachment ID.
	 */
	public void setUid(String uid) {
		setField(UID, uid);
	}

	/**
	 * Returns Mobile MIME-Type.
	 * 
	 * @return The mime type.
	 */
	public String getMimeType() {
		return (String) getField(MIME_TYPE);
	}

	/**
	 * Sets Mobile MIME type.
	 * 
	 * @param mimeType
	 *            The mime type.
	 */
	public void setMimeType(String mimeType) {
		setField(MIME_TYPE, mimeType);
	}

	/**
	 * Returns attachment description.
	 * 
	 * @return The attachment description.
	 */
	public String getDescription() {
		return (String) getField(DESCRIPTION);
	}

	/**
	 * Sets attachment description.
	 * 
	 * @param description
	 *            The attachment description.
	 */
	public void setDescription(String description) {
		setField(DESCRIPTION, description);
	}

	/**
	 * Returns server download URL.
	 * 
	 * @return The URL.
	 */
	public String getUrl() {
		return (String) getField(URL);
	}

	/**
	 * Sets server download URL.
	 * 
	 * @param url
	 *            The URL.
	 */
	public void setUrl(String url) {
		setField(URL, url);
	}

	/**
	 * Returns external download URL.
	 * 
	 * @return The URL.
	 */
	public String getExternalUrl() {
		return (String) getField(EXTERNAL_URL);
	}

	/**
	 * Sets external download URL.
	 * 
	 * @param externalUrl
	 *            The URL.
	 */
	public void setExternalUrl(String externalUrl) {
		setField(EXTERNAL_URL, externalUrl);
	}

	/**
	 * Returns If the download url requires authentication.
	 */
	public String getUrlRequiresAuth() {
		return (String) getField(URL_REQUIRES_AUTH);
	}

	/**
	 * Sets If the download url requires authentication.
	 */
	public void setUrlRequiresAuth(String urlRequiresAuth) {
		setField(URL_REQUIRES_AUTH, urlRequiresAuth);
	}

	/**
	 * Returns local path where the attachment will be stored.
	 * 
	 * @return the local path where the attachment will be stored.
	 */
	public String getLocalPath() {
		// When no path is stored, this falls back to the inbox folder without saving it, so the
		// field itself stays null. It logs and returns null when the inbox folder cannot be
		// resolved.
		String ret = (String) getField(LOCAL_PATH);
		if (ret == null) {
			ret = PathManager.getInstance().getDirectoryPathFor(
					PathManager.PATH_TYPE.INBOX_FOLDER);
			if (ret == null) {
				Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(),
						"getLocalPath",
						"Cannot get local path to save attachment files.");
				return null;
			}
		}
		return ret;
	}

	/**
	 * Sets local path where the attachment will be stored.
	 * 
	 * @param localPath
	 *            : The localPath.
	 */
	public void setLocalPath(String localPath) {
		// A path that does not exist on disk is replaced by the inbox folder. If that folder
		// cannot be resolved, the field keeps its previous value. A null argument is stored as is
		// and clears the path.
		if (localPath != null) {
			File f = new File(localPath);
			if (!f.exists()) {
				localPath = PathManager.getInstance().getDirectoryPathFor(
						PathManager.PATH_TYPE.INBOX_FOLDER);
				if (localPath == null) {
					Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(),
							"setLocalPath",
							"Cannot get local path to save attachment files.");
					return;
				}
			}
		}
		setField(LOCAL_PATH, localPath);
	}

	/**
	 * Returns true if the NO_CACHE field is set to "true".
	 * 
	 * @return true or false.
	 */
	public boolean isCacheRequired() {
		// Exact, case-sensitive match on NO_CACHE: only "true" yields true, while null, "TRUE" or
		// "yes" give false.
		String valueStr = (String) getField(NO_CACHE);
		return "true".equals(valueStr);
	}

	/**
	 * Sets the NO_CACHE field.
	 * 
	 */
	public void setNoCache(String noCache) {
		setField(NO_CACHE, noCache);
	}

	/**
	 * Returns boolean defining whether attachments have to be downloaded to
	 * file system or not.
	 * 
	 * @return true or false.
	 */
	public boolean isAutoDownloadRequired() {
		// Same exact match as above, so anything but "true", including null, means no auto
		// download.
		String valueStr = (String) getField(AUTO_DOWNLOAD);
		return "true".equals(valueStr);
	}

	/**
	 * Sets boolean defining whether attachments have to be downloaded to file
	 * system or not.
	 * 
	 */
	public void setAutoDownload(String autoDownload) {
		setField(AUTO_DOWNLOAD, autoDownload);
	}

	/**
	 * Gets ATTACHMENT_ITEM_STATUS enum specifying status of attachment item.
	 */
	public ATTACHMENT_ITEM_STATUS getAttachmentStatus() {
		// Null, negative or out-of-range values map to DEFAULT rather than throwing. With eight
		// constants, the valid ordinals are 0 to 7.
		Long valObj = (Long) getField(ATTACHMENT_STATUS);
		if (valObj == null) {
			return ATTACHMENT_ITEM_STATUS.DEFAULT;
		}
		long val = valObj.longValue();
		if (val >= 0
				&& val < ATTACHMENT_ITEM_STATUS.values().length) {
			return ATTACHMENT_ITEM_STATUS.values()[(int) val];
		}
		return ATTACHMENT_ITEM_STATUS.DEFAULT;
	}

	/**
	 * Sets ATTACHMENT_ITEM_STATUS enum specifying status of attachment item.
	 * 
	 * @param status
	 *            ATTACHMENT_ITEM_STATUS enum specifying status of attachment
	 *            item.
	 */
	public void setAttachmentStatus(ATTACHMENT_ITEM_STATUS status) {
		// A null status is ignored, so the stored value is kept rather than cleared.
		if (status == null) {
			return;
		}
		setField(ATTACHMENT_STATUS, Long.valueOf(status.ordinal()));
	}

	/**
	 * Returns Custom field defined 1.
	 * 
	 * @return The Custom field1 ID.
	 */
	public String getCustomField1() {
		return (String) getField(CUSTOM_FIELD_1);
	}

	/**
	 * Sets Custom field defined 1.
	 * 
	 * @param customField1
	 *            The Custom field1 ID.
	 */
	public void setCustomField1(String customField1) {
		setField(CUSTOM_FIELD_1, customField1);
	}

	/**
	 * Returns Custom field defined 2.
	 * 
	 * @return The Custom field2 ID.
	 */
	public String getCustomField2() {
		return (String) getField(CUSTOM_FIELD_2);
	}

	/**
	 * Sets Custom field defined 2.
	 * 
	 * @param customField2
	 *            The Custom field2 ID.
	 */
	public void setCustomField2(String customField2) {
		setField(CUSTOM_FIELD_2, customField2);
	}

	/**
	 * Returns Name of the file for which this attachment object is created.
	 * 
	 * @return The File Name.
	 */
	public String getFileName() {
		return (String) getField(FILE_NAME);
	}

	/**
	 * Sets File Name for which this attachment object is created.
	 * 
	 * @param fileName
	 *            The File Name.
	 */
	public void setFileName(String fileName) {
		setField(FILE_NAME, fileName);
	}

	/**
	 * Returns String Tag5 information String that can be defined for the
	 * attachment.
	 * 
	 */
	public String getTag5() {
		return (String) getField(TAG5);
	}

	/**
	 * Sets String Tag5 information String that can be defined for the
	 * attachment.
	 * 
	 * @param tag5
	 *            : tag5 information.
	 */
	public void setTag5(String tag5) {
		setField(TAG5, tag5);
	}

	/**
	 * Returns String Tag4 information String that can be defined for the
	 * attachment.
	 * 
	 */
	public String getTag4() {
		return (String) getField(TAG4);
	}

	/**
	 * Sets String Tag4 information String that can be defined for the
	 * attachment.
	 * 
	 * @param tag4
	 *            : tag4 information.
	 */
	public void setTag4(String tag4) {
		setField(TAG4, tag4);
	}

	/**
	 * Returns String Tag3 information String that can be defined for the
	 * attachment.
	 * 
	 */
	public String getTag3() {
		return (String) getField(TAG3);
	}

	/**
	 * Sets String Tag3 information String that can be defined for the
	 * attachment.
	 * 
	 * @param tag3
	 *            : tag3 information.
	 */
	public void setTag3(String tag3) {
		setField(TAG3, tag3);
	}

	/**
	 * Returns String Tag2 information String that can be defined for the
	 * attachment.
	 * 
	 */
	public String getTag2() {
		return (String) getField(TAG2);
	}

	/**
	 * Sets String Tag2 information String that can be defined for the
	 * attachment.
	 * 
	 * @param tag2
	 *            : tag2 information.
	 */
	public void setTag2(String tag2) {
		setField(TAG2, tag2);
	}

	/**
	 * Returns String Tag1 information String that can be defined for the
	 * attachment.
	 * 
	 */
	public String getTag1() {
		return (String) getField(TAG1);
	}

	/**
	 * Sets String Tag1 information String that can be defined for the
	 * attachment.
	 * 
	 * @param tag1
	 *            : tag1 information.
	 */
	public void setTag1(String tag1) {
		setField(TAG1, tag1);
	}

	/**
	 * Deletes physical file that stores the attachment object from file system.
	 */
	public void delete() {
		// With no stored path this resolves to the inbox folder, so the file is looked for there.
		String localPath = getLocalPath();
		String fileName = getFileName();
		Logger.log(Logger.LEVEL_IMPORTANT, this.getClass().getName(), "delete",
				"Delete attachment item's file if any : " + localPath
						+ fileName);
		File file = new File(localPath);
		if (!file.exists())
			return;
		// If localPath is an existing directory, the target is fileName inside it. If it is an
		// existing plain file, that file is deleted directly. A path that does not exist ends the
		// call with nothing removed.
		if (file.isDirectory()) {
			// hope we get a path with filename
			file = new File(localPath, fileName);
		}
		if (file.exists()) {
			file.delete();
		}
	}
}
