/*
 * Stateless object whose instances act as monitors that NetworkChangeReceiver notifies; the int
 * constructor argument is not stored.
 */
package com.cynodex.utils;

public class NetworkStateListener {
	
	public NetworkStateListener(int requiredNetwork){
	}
	
	public NetworkStateListener(){
		
	}

}
