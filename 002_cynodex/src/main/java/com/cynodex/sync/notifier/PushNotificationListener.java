/*
 * Callback that receives user messages carried by push notifications.
 */
package com.cynodex.sync.notifier;

import com.cynodex.sync.in.NotificationBO;

public interface PushNotificationListener {
	public void notifyUserMessage(NotificationBO notificationBO);
}
