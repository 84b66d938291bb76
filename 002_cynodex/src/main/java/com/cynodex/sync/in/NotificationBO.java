/*
 * Holds the fields of one notification as a plain bean with no behaviour beyond its setters. Most
 * string setters ignore null and trim, so those getters keep returning the initial value until a
 * non-null one is set.
 */
package com.cynodex.sync.in;

public class NotificationBO {

	private String notificationType = "";
	private String alert = "";
	private String title = "";
	private String actionButton = "";
	private boolean silent = false;
	/**
	 * Starts at zero and is stored as given, negative values included.
	 */
	private int badge = 0;
	private String category = "";
	/**
	 * The only string field that starts non-empty.
	 */
	private String sound = "default";
	private String attachmentUID = "";
	private String notificationContext = "";
	private String activationId = "";

	public String getActivationId() {
		return activationId;
	}

	/**
	 * Unlike the other string setters this one has no null check, so activationId is the one
	 * string that can read back as null.
	 */
	public void setActivationId(String activationId) {
		this.activationId = activationId;
	}

	public String getAttachmentUID() {
		return attachmentUID;
	}

	public void setAttachmentUID(String attachmentUID) {
		if (attachmentUID != null) {
			this.attachmentUID = attachmentUID.trim();
		}
	}

	public String getNotificationContext() {
		return notificationContext;
	}

	public void setNotificationContext(String notificationContext) {
		if (notificationContext != null) {
			this.notificationContext = notificationContext.trim();
		}
	}

	public String getNotificationType() {
		return notificationType;
	}

	/**
	 * Ignores null like the others but stores the value untrimmed.
	 */
	public void setNotificationType(String notificationType) {
		if (notificationType != null) {
			this.notificationType = notificationType;
		}
	}

	public String getAlert() {
		return alert;
	}

	/**
	 * A null argument keeps the previous value rather than clearing it; a value of " Hi " is
	 * stored as "Hi".
	 */
	public void setAlert(String alert) {
		if (alert != null) {
			this.alert = alert.trim();
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		if (title != null) {
			this.title = title.trim();
		}
	}

	public String getActionButton() {
		return actionButton;
	}

	public void setActionButton(String actionButton) {
		if (actionButton != null) {
			this.actionButton = actionButton.trim();
		}
	}

	public boolean getSilent() {
		return silent;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public int getBadge() {
		return badge;
	}

	public void setBadge(int badge) {
		this.badge = badge;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		if (category != null) {
			this.category = category.trim();
		}
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		if (sound != null) {
			this.sound = sound.trim();
		}
	}
}
