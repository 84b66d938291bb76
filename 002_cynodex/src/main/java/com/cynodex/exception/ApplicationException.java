package com.cynodex.exception;

import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.notifier.NotificationListener;

/**
 * Class that represents an Exception generated from the mobile application.
 */

public class ApplicationException extends Exception {

	private String className = null;
	private String methodName = null;
	/**
	 * getMessage() and toString() return this field. Throwable's own message stays null because no
	 * super constructor is given it.
	 */
	private String message = null;

	/**
	 * constructor which takes className, methodName, message as input. Notifies the notificationListener if it
	 * is registered.
	 */
	public ApplicationException(String className, String methodName, String message) {
		this.className = className;
		this.methodName = methodName;
		this.message = message;
		
		// Creating any ApplicationException calls SyncEngine.getInstance() to look up a listener.
		NotificationListener notificationListener = SyncEngine.getInstance().getNotificationListener();

		if (notificationListener != null) {
			final ApplicationException ae = this;
			// The listener runs on its own thread, so the constructor returns without waiting. The
			// listener may see the exception before the throwing code has unwound.
			Thread t = new Thread(new Runnable() {
				public void run() {
					notificationListener.notifyException(ae);
				}
			});
			t.start();
		}
	}

	/**
	 * returns className 
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * returns methodName 
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * returns message 
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * toString Method
	 */
	public String toString() {
		return message;
	}

}
