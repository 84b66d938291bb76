/*
 * Carries the class name, method name and message of a database failure. On construction it hands
 * itself to the sync engine's notification listener, if one is set, on a separate thread.
 */
package com.cynodex.database;

import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.notifier.NotificationListener;

public class DBException extends Exception {
	private static final long serialVersionUID = -207170571444136898L;
	private String className = null;
	private String methodName = null;
	private String message = null;
	
	public DBException(String className, String methodName, String message) {
		this.className = className;
		this.methodName = methodName;
		this.message = message;
		
		final NotificationListener notificationListener = SyncEngine.getInstance().getNotificationListener();
		if(notificationListener != null) {
			final DBException dbException = this;
			
			// The listener runs on its own thread, so constructing the exception never waits for
			// it. The listener may see the exception before or after the caller throws it.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					notificationListener.notifyException(dbException);					
				}
			});
			
			t.start();
		}
	}

	public String getClassName() {
		return className;
	}
	
	public String getMethodName(){
		return methodName;
	}
	
	public String getMessage(){
		return message;
	}
	
	public String toString(){
		return message;
	}
	
}
