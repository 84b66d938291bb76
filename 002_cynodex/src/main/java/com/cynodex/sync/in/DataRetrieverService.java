/*
 * Fetches the messages waiting on the server, one per request, on a background thread.
 * getMessagesInBackground either starts a DataRetrieverThread or, if one is running, sets
 * fetchAgain so that thread's ended() starts another run when it finishes. The thread skips the
 * fetch while DataSender is alive; otherwise it runs getMessagesInLoopFromServer, which waits for
 * coverage, passes each message to IncomingDataHandler, acknowledges it by conversation id and
 * repeats while the server reports more. Listener callbacks run on short-lived threads, and
 * progress is kept in ProgressMonitor's static fields.
 */
package com.cynodex.sync.in;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynodex.core.UserSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.logger.Logger;
import com.cynodex.login.AuthenticationService;
import com.cynodex.login.LoginParameters;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.sync.notifier.SynchronizationStateListener;
import com.cynodex.sync.out.DataSender;
import com.cynodex.sync.out.HTTPConnection;
import com.cynodex.sync.response.HTTPResponse;
import com.cynodex.sync.ssl.ModifiedX509TrustManager;
import com.cynodex.utils.NetworkChangeReceiver;
import com.cynodex.utils.NetworkStateListener;
import com.cynodex.utils.NetworkUtil;
import com.cynodex.utils.ProgressMonitor;

import java.util.Hashtable;

/**
 * This class retrieves pending messages from the server in a background
 * thread and notifies the listeners on completion or abort.
 * 
 */
public class DataRetrieverService {
	/**
	 * Shared instance; stop() sets it to null, so the next getInstance builds a new one.
	 */
	private static DataRetrieverService dataRetriever = null;
	private DataRetrieverThread dataRetrieverThread = null;
	// guards dataRetrieverThread and fetchAgain: a call while the thread runs makes it fetch once more before it ends
	private final Object threadLock = new Object();
	private boolean fetchAgain = false;
	/**
	 * Read once, when the instance is built; the no-coverage wait relies on this receiver to be
	 * woken.
	 */
	private NetworkChangeReceiver networkChangeReceiver = SyncEngine.getInstance().getNetworkChangeReceiver();
	private NotificationListener notificationListener = null;
	private DataRetrieverService() {
		
	}

	/**
	 * Method to return DataRetrieverService Singleton Object. It creates one if
	 * it is not created.
	 *
	 * @return DataRetrieverService instance of DataRetrieverService class
	 */
	public static DataRetrieverService getInstance() {
		if (dataRetriever == null) {
			dataRetriever = new DataRetrieverService();
		}

		return dataRetriever;
	}
	
	/**
	 * fetchAgain is cleared before the interrupt, so ended() on the stopping thread does not start
	 * a new run; the interrupt also ends the wait for coverage through its InterruptedException
	 * branch.
	 */
	public void stop() {
		synchronized (threadLock) {
			fetchAgain = false;
		}
		if (dataRetrieverThread != null && dataRetrieverThread.isAlive()) {
			dataRetrieverThread.interrupt();
			try {
				dataRetrieverThread.join();
			} catch (InterruptedException e) {
				Logger.e("InterruptedException caught while stopping DataRetriever thread.", e);
			} finally {
				dataRetrieverThread = null;
			}
		}
		// the next start gets a new instance, with the listener and the receiver of the framework that runs then
		dataRetriever = null;
	}
	public boolean isAlive() {
		return dataRetrieverThread!=null && dataRetrieverThread.isAlive();
	}
	
	public void getMessagesInBackground() {
		boolean applicationInDemoMode=false;
		try {
			// In demo mode nothing is fetched; if the mode cannot be read, the call also returns
			// without fetching.
			applicationInDemoMode=UserSettingsManager.getInstance().getDemoMode();
		} catch (DBException e) {
			Logger.e("Login mode initialization failed.",e);
			return;
		}
		if(applicationInDemoMode)
			return;
		
		synchronized (threadLock) {
			// A running thread is not duplicated: the request is only recorded, and ended() on
			// that thread calls this method again once it finishes.
			if(dataRetrieverThread != null && dataRetrieverThread.isAlive()) {
				fetchAgain = true;
			} else {
				dataRetrieverThread = null;
				dataRetrieverThread = new DataRetrieverThread();
				dataRetrieverThread.start();
				return;
			}
		}
		
		// Reached only after fetchAgain was set above.
		if ((dataRetrieverThread != null && dataRetrieverThread.isAlive())) {
			Logger.log(Logger.LEVEL_IMPORTANT, getClass().getName(),
					"getMessagesInBackground",
					"DataRetrieverThread is alive");
			return;
		}
		
	}

	/**
	 * Each pass handles one server response; only the continue statements repeat the loop, and the
	 * break after the switch ends it.
	 */
	private synchronized void getMessagesInLoopFromServer() {

		while (true) {
			if (!NetworkUtil.hasCoverage()) {
				synchronized (this) {
					try {
						/*
						 * if no connectivity, wait until the network state
						 * listener is notified
						 */

						NetworkStateListener networkStateListener = new NetworkStateListener(0);
						if (networkChangeReceiver != null) {
							networkChangeReceiver
									.addNetworkStateListener(networkStateListener);
							synchronized (networkStateListener) {
								// Blocks until the network receiver notifies this listener;
								// coverage is checked again afterwards.
								networkStateListener.wait();
							}
							networkChangeReceiver
									.removeNetworkStateListener(networkStateListener);

						}
					}

					catch (InterruptedException e) {
						Logger.e("InterruptedException caught while going to wait condition because of no connectivity.",e);
						break;
					}
					/*
					 * Check connectivity once again. If it is still
					 * unavailable go back to wait again.
					 */

					if (!NetworkUtil.hasCoverage())
						continue;
				}
			}
			
			HTTPResponse httpResponse = HTTPConnection.getMessage();
			Logger.i("DataRetrieverService getMessagesInLoopFromServer Response Code-error: " + httpResponse.getResponseCode() + "-"
					+ httpResponse.getErrorMessage());
			
			switch (httpResponse.getResponseCode()) {
			case 200: {
				Hashtable<String, String> serverHTTPFields = httpResponse
						.getServerFields();

				Logger.i("DataRetrieverService getMessagesInLoopFromServer Server HTTP Fields: " + serverHTTPFields);

				if (serverHTTPFields == null) {
					Logger.log(Logger.LEVEL_ERROR, getClass().getName(),
							"getMessagesInLoopFromServer",
							"HTTP Connection response 200 but http header fields missing.");
					ProgressMonitor.displayProgressBar=true;
					return;
				}

				// The header carries the count of messages still pending; a value that does not
				// parse stops the loop.
				String numberOfMessagesValue = serverHTTPFields
						.get("X-CYNODEX-NUMBER-OF-PENDING-MESSAGES");

				int numberOfMessages = 0;
				try {
					numberOfMessages = Integer
							.parseInt(numberOfMessagesValue);
				} catch (NumberFormatException e) {
					Logger.log(
							8,
							getClass().getName(),
							"getMessagesInLoopFromServer",
							"Incorrect number of messages parameter from the server. "
									+ "Stopping loop to get messages. Number of messages: "
									+ numberOfMessagesValue);
					ProgressMonitor.displayProgressBar=true;
					return;
				}
				// The maximum is set only when no progress display is running, as count plus one;
				// with a count of 3, progressMax is 4 and the listener then sees "1/4", "2/4" and
				// so on as progressStatus rises per message.
				if(!ProgressMonitor.displayProgressBar){
					ProgressMonitor.displayProgressBar=true;
					ProgressMonitor.progressMax=numberOfMessages+1;
				}
				// A count of -1 means the server had no message, so the loop ends without starting
				// InboxHandler.
				if (numberOfMessages == -1) {
					Logger.log(Logger.LEVEL_IMPORTANT, getClass().getName(),
							"getMessagesInLoopFromServer",
							"No messages in the server");
					
					return;
				} else {
					
					ProgressMonitor.progressStatus++;
					SynchronizationStateListener synchronizationStateListener=SyncEngine.getInstance().getSynchronizationStateListener();
					if(synchronizationStateListener!=null){
						synchronizationStateListener.receiving(ProgressMonitor.progressStatus+"/"+ProgressMonitor.progressMax);
					}
					byte[] responseBytes = httpResponse.getResponseBytes();

					if (responseBytes == null) {
						Logger.log(
								8,
								getClass().getName(),
								"getMessagesInLoopFromServer",
								"HTTP Connection response 200 but data is null. Cannot process further. Aborting.");
						ProgressMonitor.displayProgressBar=true;
						return;
					}

					// The message is handled before notifyMessage sends the acknowledgement for
					// its conversation id.
					IncomingDataHandler.handleData(serverHTTPFields, responseBytes);	
					String conversationId = serverHTTPFields
							.get("X-CYNODEX-CONVERSATION-ID");
					Logger.log(Logger.LEVEL_IMPORTANT, getClass().getName(),
							"getMessagesInLoopFromServer",
							"Message received for Conversation id: "
									+ conversationId + " Message Count: "
									+ numberOfMessages);

					if (conversationId != null) {

						Logger.i("DataRetrieverService getMessagesInLoopFromServer Notifying Message for conversation id: " + conversationId);
						HTTPResponse response = HTTPConnection.notifyMessage(conversationId);
						Logger.i("DataRetrieverService getMessagesInLoopFromServer Notifying Message for conversation id: " + response.getResponseCode() + ", " + response.getErrorMessage());
						
					}
					// A count above zero means more messages wait; with 2, then 1, then 0 over
					// three passes, the third pass starts InboxHandler to process what was
					// received.
					if (numberOfMessages > 0) {
						// There are still more messages. Go back to loop and
						// retrieve them.
						continue;
					} else {
						InboxHandler.getInstance().start();
					}
				}
				
			}
				break;
			// For response code 526 the sender is stopped and trustOurHosts is called, then the
			// loop spins until the certificate dialog closes.
			case 526:{
				try {
					DataSender dataSender=DataSender.getInstance();
					dataSender.stop();
					HTTPConnection.trustOurHosts();
				}catch(Exception e) {
					Logger.log(Logger.LEVEL_ERROR, AuthenticationService.class
							.getSimpleName(), "getMessagesInLoopFromServer", "Error while checking for trusted certificate." + e.getMessage());
				}
				while(ModifiedX509TrustManager.isCertificateDialogOpen) {
					
				}
					// An accepted certificate is stored in the SSL_CERTIFICATE preferences and the
					// request is sent again.
					if (ModifiedX509TrustManager.isCertificateAccepted()){
						try {
							SharedPreferences sharedPrefs = LoginParameters.getContext().getSharedPreferences("SSL_CERTIFICATE", Context.MODE_PRIVATE);
							
							SharedPreferences.Editor editor = sharedPrefs.edit();
							editor.putString("SSL_CERTIFICATE", LoginParameters.getSSLCert());
							editor.commit();
						} catch(Exception e) {
							Logger.log(Logger.LEVEL_ERROR, AuthenticationService.class
									.getSimpleName(), "getMessagesInLoopFromServer", "Error caught while inserting SSL certificate into FrameworkSettings." + e.getMessage());
						}
						continue;
					}
					else if(!ModifiedX509TrustManager.isCertificateAccepted()&&!ModifiedX509TrustManager.isAlreadyTrusted)
					{
						if (notificationListener == null) {
							notificationListener = SyncEngine.getInstance().getNotificationListener();
						}
						if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
							Logger.d("Data Retriever Abort");
						}
						if (notificationListener != null) {
							// The listener is called on its own thread, so the retriever goes on
							// without waiting for it.
							Thread t = new Thread(new Runnable() {
								
								@Override
								public void run() {
									notificationListener.notifyDataRetreiverAbort();
								}
							});
							t.start();
							
						}
						
						return ;
					}
					continue;
				}
			
			// Any other response code is reported to listeners as an abort, logged, and ends the
			// loop.
			default:
				ProgressMonitor.displayProgressBar=true;
				if (notificationListener == null) {
					notificationListener = SyncEngine.getInstance().getNotificationListener();
				}
				if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
					Logger.d("Data Retriever Abort");
				}
				if (notificationListener != null) {
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							notificationListener.notifyDataRetreiverAbort();
						}
					});
					t.start();
					
				}
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(),
						"getMessagesInLoopFromServer",
						"Incorrect response from server for getmessage. "
								+ "Response code: "
								+ httpResponse.getResponseCode()
								+ " Error Message: "
								+ httpResponse.getErrorMessage());
				break;
			}

			break;
		}

	}

	private class DataRetrieverThread extends Thread {

		@Override
		public void run() {
			// When the sender is busy, the thread ends at once, but ended() still runs so a
			// recorded fetchAgain gets its turn.
			if (DataSender.getInstance().isAlive()) {
				Logger.i("DataRetrieverThread run: Data Sender Running. So Exiting Data Retriever.");
				ended();
				return;
			}
			getMessagesInLoopFromServer();

			// The completion notice follows every return of the loop, including runs that already
			// sent an abort notice.
			if (notificationListener == null) {
				notificationListener = SyncEngine.getInstance().getNotificationListener();
			}
			if(Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.d("Data Retriever Completed");
			}
			if (notificationListener != null) {
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						notificationListener.notifyDataReceiveCompletion();
					}
				});
				t.start();
				
			}

			ended();
		}

		/** Ends the thread, unless a call came while it ran (a push, the sender's end): then it fetches once more. */
		private void ended() {
			// The thread reference is cleared under the lock before fetchAgain is read, so the
			// getMessagesInBackground call below finds no live thread and starts a fresh one.
			synchronized (threadLock) {
				dataRetrieverThread = null;
				if (!fetchAgain) {
					return;
				}
				fetchAgain = false;
			}
			getMessagesInBackground();
		}
	}
}
