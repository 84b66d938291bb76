package com.cynodex.utils;

/**
 * Progress of the "download messages" run, written by DataRetrieverService and shown by Home.
 */
public class ProgressMonitor {

	public static volatile boolean displayProgressBar = false;
	public static volatile int progressMax = 0;
	public static volatile int progressStatus = 0;

	private ProgressMonitor() {
	}

	public static void resetProgress() {
		displayProgressBar = false;
		progressMax = 0;
		progressStatus = 0;
	}
}
