/*
 * Names bundled image files as constants and opens them as streams through class resource loading.
 * Both methods pass a name to Class.getResourceAsStream. A relative name is resolved against this
 * class's package path, com/cynodex/ui/resources, and a missing file yields null instead of an
 * exception.
 */
package com.cynodex.ui.resources;

import java.io.InputStream;

public class IconHelper {

	/**
	 * These names carry no leading slash, so each file must sit beside this class in the same
	 * resource package.
	 */
	public static final String CYNODEX_LOGO = "cynodex_logo.png";
	public static final String CYNODEX_LOGO_WHITE = "cynodex_logo_white.png";
	public static final String SAP_IMAGE = "sap_rfc.png";
	public static final String SF_IMAGE = "salesforce.png";
	public static final String OTHERS_IMAGE = "others.png";
	public static final String CYNODEX_ICON_64 = "cynodex_icon_64.png";
	public static final String ADS_LOGIN_IMAGE = "ads_login.png";
	public static final String SAP_LOGIN_IMAGE = "sap_login.png";
	public static final String EMAIL_LOGIN_IMAGE = "email_login.png";
	public static final String HOME_SENT_36 = "home_sent_36.png";

	/**
	 * Uses the same relative lookup as the names above.
	 */
	public static final String IC_EMAIL = "ic_email.png";
	public static final String IC_SEND = "ic_send.png";
	public static final String IC_EXPAND_MORE = "ic_expand_more.png";
	public static final String IC_EXPAND_LESS = "ic_expand_less.png";
	public static final String IC_SYNC = "ic_sync.png";
	public static final String IC_NEXT = "ic_next.png";
	public static final String IC_INFO_MESSAGE = "ic_info_message.png";
	public static final String IC_KEY = "ic_key.png";
	public static final String IC_CONNECTION = "ic_connection.png";
	public static final String IC_DELETE = "ic_delete.png";
	public static final String IC_ACCOUNT = "ic_account.png";
	public static final String IC_DOWNLOAD = "ic_download.png";
	public static final String IC_FILE = "ic_file.png";
	public static final String IC_MONITOR = "ic_monitor.png";
	public static final String IC_REFRESH = "ic_refresh.png";
	public static final String IC_PUSH_NOTIFICATION = "ic_push_notification.png";
	public static final String IC_TIME = "ic_time.png";
	public static final String IC_DROP_DOWN = "ic_drop_down.png";
	public static final String IC_ACTION_DONE = "ic_action_done.png";
	public static final String IC_ALERT_ERROR = "ic_alert_error.png";
	public static final String IC_ALERT_INFO = "ic_alert_info.png";
	public static final String IC_ACTION_VIEW = "ic_action_view.png";
	public static final String IC_ACTION_DELETE = "ic_action_delete.png";
	public static final String IC_CLEAR = "ic_clear.png";
	public static final String IC_ACTION_BACK = "ic_action_back.png";

	/**
	 * The caller gets a new stream, owns it and must close it. A null result means no resource had
	 * that name.
	 */
	public static final InputStream getIcon(final String iconName) {
		return IconHelper.class.getResourceAsStream(iconName);
	}

	/**
	 * Uses the same lookup as getIcon, so a file name resolves against this class's package in the
	 * same way.
	 */
	public static final InputStream getFileContent(final String fileName) {
		return IconHelper.class.getResourceAsStream(fileName);
	}
}
