/*
 * Drains the inbox one message at a time on a single minimum-priority background thread, with each
 * message inside its own database savepoint. getInstance lazily creates the singleton, and its
 * constructor starts the worker; start() spawns a new worker only when the thread field is null.
 * For each message the worker takes the next InObject, blocks the DataSender, and dispatches the
 * message by type. It rolls the savepoint back on failure, then releases the savepoint and
 * unblocks the sender in a finally block. When the inbox is empty it reports idle and clears the
 * thread field, and stop() and destroy() clear both the thread and the singleton.
 */
package com.cynodex.sync.in;

import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.logger.Logger;
import com.cynodex.message.MessageType;
import com.cynodex.model.InObject;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.notifier.SynchronizationStateListener;
import com.cynodex.sync.out.DataSender;
import com.cynodex.sync.out.SentItems;
import com.cynodex.utils.Utils;

public class InboxHandler {
	/**
	 * stop() and destroy() set this to null, so the next getInstance() builds a fresh handler
	 * whose constructor starts a new worker.
	 */
	private static InboxHandler inboxHandler = null;

	/**
	 * The field also serves as the running flag: isAlive() and start() test it for null, and the
	 * worker clears it when it exits.
	 */
	private InboxHandlerThread inboxHandlerThread = new InboxHandlerThread();

	private InboxHandler() {
		inboxHandlerThread.setPriority(Thread.MIN_PRIORITY);
		inboxHandlerThread.start();
	}

	/**
	 * Returns the singleton instance of InboxHandler.
	 */
	public static InboxHandler getInstance() {
		if (inboxHandler == null) {
			inboxHandler = new InboxHandler();
		}
		return inboxHandler;
	}

	/**
	 * This locks the same monitor the worker holds while it checks the inbox count and clears the
	 * field, so a start() cannot fall between those two steps and be lost.
	 */
	public synchronized void start() {
		if (this.inboxHandlerThread == null) {
			inboxHandlerThread = new InboxHandlerThread();
			inboxHandlerThread.setPriority(Thread.MIN_PRIORITY);
			inboxHandlerThread.start();
		}
	}

	/**
	 * Stops removing the data from inbox. Sets the stop flag of the handler
	 * thread and interrupts it, waits for it to end (unless called on it),
	 * then releases the thread and the singleton.
	 */
	public void stop() {
		InboxHandlerThread thread = inboxHandlerThread;
		if (thread == null) {
			return;
		}
		thread.stopThread();
		try {
			thread.interrupt();
			// the message in hand is finished before another handler can start
			if (thread != Thread.currentThread()) {
				// The join is skipped when stop() runs on the worker itself, because a thread that
				// joins itself would wait forever.
				thread.join();
			}
		} catch (Exception e) {
			Logger.e("Exception caught while stopping InboxHandler Thread.", e);
		} finally {
			inboxHandlerThread = null;
			inboxHandler = null;
		}
	}

	/**
	 * Only the references are dropped, and the thread is not interrupted; a worker already running
	 * keeps looping until its stop flag is set or the inbox is empty.
	 */
	public static void destroy() {
		if (inboxHandler != null) {
			inboxHandler.inboxHandlerThread = null;
			inboxHandler = null;
			Logger.log(Logger.LEVEL_IMPORTANT, Inbox.class.getName(), "destroy",
					"Destroyed");
		} else {
			Logger.log(Logger.LEVEL_IMPORTANT, Inbox.class.getName(), "destroy",
					"Destroy not required. Already null.");
		}
	}

	/**
	 * True if the inbox handler is running.
	 */
	public boolean isAlive() {
		return (inboxHandlerThread == null ? false : true);
	}

	class InboxHandlerThread extends Thread {

		/**
		 * The loop reads this once per iteration. It is set by stopThread() and by the DBException
		 * and InterruptedException branches.
		 */
		private boolean stop = false;

		/**
		 * Sets flag to stop the thread.
		 */
		public void stopThread() {
			stop = true;
		}

		public void run() {
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "run",
					"InboxHandler Start - " + getName());
			InObject inObject = null;
			boolean inObjectProcessed = false;
			try {
				while (!stop) {
					inObject = null;
					// Each iteration gets its own savepoint name, so one message's writes can be
					// rolled back without touching earlier ones.
					String savePointName = Utils.getSavePointName();
					try {
						inObject = Inbox.getInstance().getNext();

						// The savepoint is created even when getNext() returned null, and the
						// finally block releases it on that path too.
						ApplicationManager.getInstance().getDataManager()
								.createSavepoint(savePointName);

						if (inObject == null) {
							Logger.i("No inObject to proceed");

							SynchronizationStateListener synchronizationStateListener = SyncEngine
									.getInstance()
									.getSynchronizationStateListener();
							if (synchronizationStateListener != null) {
								synchronizationStateListener.idle();
							}

							// The finished notification fires once per batch: only when at least
							// one message was handled since the last empty-inbox check.
							if (inObjectProcessed) {
								inObjectProcessed = false;
								Logger.d("Incoming data processing finished");
								SyncEngine.getInstance()
										.getNotificationListener()
										.notifyIncomingDataProcessingFinished();
							}
							// start() does nothing while this thread runs: a message stored since getNext() is handled here
							synchronized (InboxHandler.this) {
								if (Inbox.getInstance().count() > 0) {
									continue;
								}
								inboxHandlerThread = null;
							}
							return;
						}

						inObjectProcessed = true;
						Logger.d("Inbox Handler handling: "
								+ inObject.getConversationId());

						SynchronizationStateListener synchronizationStateListener = SyncEngine
								.getInstance().getSynchronizationStateListener();
						if (synchronizationStateListener != null) {
							synchronizationStateListener.processing(Inbox
									.getInstance().count());
						}

						// The sender stays blocked through handleInObject and is unblocked only in
						// the finally block, after the savepoint release is attempted.
						DataSender.getInstance().block();

						handleInObject(inObject);
					} catch (DBException dbException) {
						ApplicationManager.getInstance().getDataManager()
								.rollbackToSavepoint(savePointName);
						Logger.e("DBException caught in InboxHandler",
								dbException);
						// After a rollback the message is not removed, so it stays in the inbox
						// for the next worker.
						stop = true;
					} catch (InterruptedException e) {
						ApplicationManager.getInstance().getDataManager()
								.rollbackToSavepoint(savePointName);
						Logger.e("Inbox Handler interrupted : ", e);
						Logger.log(Logger.LEVEL_IMPORTANT, getClass().getName(), "run",
								"InboxHandler Stop after interruption - "
										+ getName());
						stop = true;
					} catch (Throwable e) {
						// Any other failure drops the message from the inbox
						// and sent items.
						ApplicationManager.getInstance().getDataManager()
								.rollbackToSavepoint(savePointName);
						Logger.log(
								8,
								getClass().getName(),
								"run",
								"Exception while processing incoming message: "
										+ e.getMessage());
						// inObject is still null here when getNext() itself threw, and then
						// nothing is removed.
						if (inObject != null) {
							try {
								Inbox.getInstance().remove(
										inObject.getConversationId());
								SentItems.getInstance().remove(
										inObject.getConversationId());
							} catch (DBException dbException) {
								Logger.log(Logger.LEVEL_ERROR, getClass().getName(),
										"run", dbException.getMessage());
							}
						}
					} finally {
						// the savepoint is released before the sender is waited for: what the app writes meanwhile is not in it
						try {
							ApplicationManager.getInstance().getDataManager()
									.releaseSavepoint(savePointName);
						} finally {
							// also when the release fails after a shutdown: a sender left blocked waits after the next login
							DataSender.getInstance().unblock();
						}
					}
				}
				DataSender.getInstance().unblock();
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "run",
						"InboxHandler Stop - " + getName());
				// Clearing the field makes isAlive() false and lets a later start() create a new
				// worker.
				inboxHandlerThread = null;
			} catch (Exception e) {
				Logger.e(e.getMessage());
				synchronized (InboxHandler.this) {
					// The field is cleared only if it still refers to this worker, so a newer
					// worker started after stop() released this one keeps its reference.
					if (inboxHandlerThread == this) {
						inboxHandlerThread = null;
					}
				}
			}
		}

		/*
		 * Distributes the handling based on the messageType.
		 */
		private void handleInObject(InObject inObject) throws Exception {
			// The message's own monitor is held for the whole dispatch, including the handler
			// constructors that process it.
			synchronized (inObject) {
				String messageTypeString = inObject.getMessageType();
				// A non-numeric type throws NumberFormatException. The run loop's Throwable branch
				// rolls back and removes the message from both the inbox and sent items.
				int messageType = Integer.parseInt(messageTypeString);
				switch (messageType) {
				case MessageType.MESSAGE_TYPE_SYSTEM:
					new SystemMessageHandler(inObject);
					break;
				case MessageType.MESSAGE_TYPE_APPLICATION:
					String dataFormat = FrameworkSettingsManager.getInstance()
							.getDataFormat();
					// The check ignores case, so "xml" also selects XML; any other format,
					// including null, goes to the JSON handler.
					if ("XML".equalsIgnoreCase(dataFormat)) {
						new AsyncXMLDataHandler(inObject);
					} else {
						new AsyncJSONDataHandler(inObject);
					}
					break;
				default:
					String conversationId = inObject.getConversationId();
					String error = "Incorrect message type for the incoming data. Deleting the inObject. "
							+ "Message Type: "
							+ messageTypeString
							+ " Conversation Id: " + conversationId;
					Logger.log(Logger.LEVEL_ERROR, getClass().getName(),
							"handleInObject", error);
					// The removal happens inside the iteration's savepoint and takes effect when
					// that savepoint is released.
					Inbox.getInstance().remove(conversationId);
				}
			}
		}
	}
}
