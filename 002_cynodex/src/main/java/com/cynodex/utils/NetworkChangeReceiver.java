/*
 * Listens for connectivity broadcasts and reacts to the resulting state. When no network is
 * connected, it tells the sync engine's state listener, if one is set, that it is waiting to
 * connect. When a network is connected, it calls notifyAll on each registered
 * NetworkStateListener, which wakes any thread blocked in wait() on that object's monitor. The
 * listener list is static, so every receiver instance adds to, removes from and notifies the same
 * list.
 */
package com.cynodex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cynodex.logger.Logger;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.notifier.SynchronizationStateListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class NetworkChangeReceiver extends BroadcastReceiver {

	/**
	 * Shared by all instances of the receiver; a listener added through one instance is notified
	 * when any instance receives a broadcast.
	 */
	private static ArrayList<NetworkStateListener> networkStateListeners = new ArrayList<NetworkStateListener>();
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Logger.d("Network change callback received");
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		Logger.d("NetworkInfo is:: " + activeNetwork);
		// getActiveNetworkInfo returns null when there is no default network, so null and "present
		// but not connected" both lead to the waiting state.
		if (activeNetwork == null || !activeNetwork.isConnected()) {
			// There are no connected networks.
			Logger.d("Network not connected");
			SynchronizationStateListener synchronizationStateListener = SyncEngine
					.getInstance().getSynchronizationStateListener();
			// The sync engine may have no state listener set, in which case a disconnect is only
			// logged.
			if (synchronizationStateListener != null)
				synchronizationStateListener.waitingToConnect();
		} else {
			Logger.d("Network connected");
			// Wake up every thread waiting on a listener for the network to come back
			for(NetworkStateListener networkStateListener : new ArrayList<NetworkStateListener>(networkStateListeners)){
				// notifyAll may only be called while holding the object's monitor; without this
				// block it throws IllegalMonitorStateException.
				synchronized (networkStateListener) {
					networkStateListener.notifyAll();
				}
			}
		}
	}

	/**
	 * Only resolves the host name through InetAddress; no connection is opened to the host. It
	 * returns false only on UnknownHostException, and any other exception reaches the caller.
	 */
	public boolean isReachable(String url) {
		try {
			InetAddress.getByName(url);
		} catch (UnknownHostException e) {
			return (false);
		}

		return (true);
	}
	
	public void addNetworkStateListener(NetworkStateListener networkStateListener){
		if(networkStateListeners == null){
			networkStateListeners = new ArrayList<NetworkStateListener>();
		}
		// Duplicates are found with equals, which NetworkStateListener does not override, so the
		// same object is registered at most once.
		if(!networkStateListeners.contains(networkStateListener)){
			networkStateListeners.add(networkStateListener);
		}
	}
	
	public void removeNetworkStateListener(NetworkStateListener networkStateListener){
		if(networkStateListeners == null){
			networkStateListeners = new ArrayList<NetworkStateListener>();
		}
		// Removing a listener that was never added changes nothing.
		if(networkStateListeners.contains(networkStateListener)){
			networkStateListeners.remove(networkStateListener);
		}
	}
}
