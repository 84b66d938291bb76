/*
 * Callback through which listeners learn the current synchronization phase and entity counts.
 */
package com.cynodex.sync.notifier;

public interface SynchronizationStateListener {
	public void sending(int beCount);
	public void receiving(String task);
	public void processing(int beCount);
	public void waitingToConnect();
	public void idle();
}
