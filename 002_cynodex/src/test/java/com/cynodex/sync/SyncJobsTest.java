/*
 * Drives the sync engine end to end against the test server held in server: entities are written
 * through the application data manager, then submitted in sync or async mode or pushed from the
 * server. Each test reads back stored rows, object and sync statuses, and the posts the server
 * took from this activation. The static Listener records notifications as short strings in heard
 * and keeps the last outgoing object in sent; both are reset before each test, and tests wait on
 * them with idleUntil and receiveUntil. StateListener has empty callbacks, so a test overrides
 * only the ones it watches.
 */
package com.cynodex.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.fcm.CynodexFCMMessagingService;
import com.cynodex.fcm.RegisterToFCM;
import com.cynodex.logger.Logger;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.OutObject;
import com.cynodex.model.QueryFunction;
import com.cynodex.sync.SyncConstants.MESSAGE_REQUEST_TYPE;
import com.cynodex.sync.in.ConflictBE;
import com.cynodex.sync.in.Inbox;
import com.cynodex.sync.in.InboxHandler;
import com.cynodex.sync.in.NotificationBO;
import com.cynodex.sync.notifier.DataNotification;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.sync.notifier.SynchronizationStateListener;
import com.cynodex.sync.response.ISyncResponse;
import com.cynodex.sync.response.SyncBEResponse;
import com.cynodex.sync.response.SyncRawResponse;
import com.cynodex.ui.AppTest;
import com.cynodex.ui.StartActivity.TASK_HEADER;
import com.cynodex.ui.StartActivity.TASK_ITEM;
import com.cynodex.utils.PathManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Sync and async submits, the inbox, conflicts, system messages, push, network change. */
public class SyncJobsTest extends AppTest {

	/**
	 * Filled by the static Listener from sync threads while the test thread reads it, so it is a
	 * copy-on-write list; entries look like "send PA_TASK", "change TASK" or "received".
	 */
	private static final List<String> heard = new CopyOnWriteArrayList<String>();
	/**
	 * The OutObject of the latest notifyDataSend; the refused-post test resends exactly this
	 * object.
	 */
	private static final AtomicReference<OutObject> sent = new AtomicReference<OutObject>();
	/**
	 * Activation id read after login; server messages are queued and looked up under it, and a
	 * push is accepted only when it carries it.
	 */
	private String actId;

	/**
	 * The static recorders outlive each test instance, so they are cleared before a new Listener
	 * starts filling them.
	 */
	@Before
	public void logIn() throws Exception {
		loggedIn();
		actId = FrameworkSettingsManager.getInstance().getActId();
		heard.clear();
		sent.set(null);
		listen(new Listener());
	}

	/** Lets the sync threads finish before AppTest shuts the framework down, so that none outlives its test. */
	@After
	public void letTheSyncThreadsFinish() throws Exception {
		idleUntil(() -> syncThreads().isEmpty());
	}

	@Test
	public void submitInSyncModeReconcilesTheWholeEntityAsTheServerKeepsItAndTasksHaveStepsOfTheirOwn() throws Exception {
		// Inserts header T1 with steps 1 and 2; with autoSave the server's reply is stored, so the
		// header turns GLOBAL and both steps count as GLOBAL.
		TASK_HEADER task = task("T1", "Paint", "Sand", "Prime");
		assertEquals(ISyncResponse.RESPONSE_STATUS.SUCCESS, submitSync(MESSAGE_REQUEST_TYPE.RQST, task, null, true).getResponseStatus());
		task = (TASK_HEADER) data().get("TASK_HEADER", "TASK_NO = 'T1'")[0];
		assertEquals(IDataStructure.OBJECT_STATUS.GLOBAL, task.getObjectStatus());
		assertEquals(2, data().count("TASK_ITEM", "OBJECT_STATUS = '" + IDataStructure.OBJECT_STATUS.GLOBAL.ordinal() + "'"));

		// Only step 2 is edited and marked MODIFY, yet the header is resubmitted, so the whole
		// entity goes out and both stored steps must keep their text.
		IDataStructure step = data().get("TASK_ITEM", "STEP_NO = 2")[0];
		step.setField("TEXT", "Prime twice");
		step.setObjectStatus(IDataStructure.OBJECT_STATUS.MODIFY);
		data().update(step);
		submitSync(MESSAGE_REQUEST_TYPE.RQST, task, null, true);
		// A second task with one step shows steps stay under their own header: T1 keeps Sand and
		// Prime twice, T2 keeps Start, and the GLOBAL count is 2 + 1 = 3.
		submitSync(MESSAGE_REQUEST_TYPE.RQST, task("T2", "Mow", "Start"), null, true);
		IDataStructure[] steps = data().getChildren("TASK_ITEM", new String[] {"STEP_NO"}, task);
		assertEquals("Sand", steps[0].getField("TEXT"));
		assertEquals("Prime twice", steps[1].getField("TEXT"));
		assertEquals("Start", data().get("TASK_ITEM", "TASK_NO = 'T2' AND STEP_NO = 1")[0].getField("TEXT"));
		assertEquals(3, data().count("TASK_ITEM", "OBJECT_STATUS = '" + IDataStructure.OBJECT_STATUS.GLOBAL.ordinal() + "'"));

		// A submit with no header and empty custom data comes back with a FAILURE info message,
		// and that message is also stored in the framework's InfoMessage table.
		assertEquals("FAILURE", ((SyncBEResponse) submitSync(MESSAGE_REQUEST_TYPE.RQST, null, "", true)).getInfoMessages().get(0).getCategory());
		assertEquals(1, FrameworkManager.getInstance().getDataManager().count(InfoMessage.TABLE_NAME, "CATEGORY = 'FAILURE'"));
	}

	@Test
	public void pullAndQueryInSyncModeSaveOnlyWithAutoSaveAndCustomDataComesBackRaw() throws Exception {
		// A query header with only TASK_NO set: without autoSave the response holds the TASK
		// entity but TASK_HEADER stays empty, and with autoSave the same query stores T9 as
		// GLOBAL.
		TASK_HEADER query = new TASK_HEADER();
		query.setField("TASK_NO", "T9");
		assertTrue(((SyncBEResponse) submitSync(MESSAGE_REQUEST_TYPE.QUERY, query, null, false)).getDataBEs().containsKey("TASK"));
		assertEquals(0, data().count("TASK_HEADER", null));
		submitSync(MESSAGE_REQUEST_TYPE.QUERY, query, null, true);
		assertEquals(IDataStructure.OBJECT_STATUS.GLOBAL, data().get("TASK_HEADER", "TASK_NO = 'T9'")[0].getObjectStatus());

		// Pulling the stored header names TASK in the response metadata and still leaves one
		// header row, so the pull does not add a second copy.
		assertEquals("TASK", ((SyncBEResponse) submitSync(MESSAGE_REQUEST_TYPE.PULL, data().get("TASK_HEADER")[0], null, true)).getBeMetaData().get(0));
		assertEquals(1, data().count("TASK_HEADER", null));

		// A null header with custom data and no autoSave yields a SyncRawResponse whose bytes
		// equal the custom data sent.
		SyncRawResponse raw = (SyncRawResponse) submitSync(MESSAGE_REQUEST_TYPE.PULL, null, "{\"since\":1}", false);
		assertArrayEquals("{\"since\":1}".getBytes(), raw.getResponseBytes());
	}

	@Test
	public void submitInAsyncModeQueuesSendsAndReconcilesTheInboxReply() throws Exception {
		final TASK_HEADER task = task("T2", "Mow", "Start");
		final List<String> seen = new CopyOnWriteArrayList<String>();
		// The callbacks snapshot the stored header as the engine works: while sending it is still
		// ADD QUEUED, and while processing it is ADD SENT and found in sent items.
		SyncEngine.getInstance().registerSynchronizationStateListener(new StateListener() {
			@Override
			public void sending(int count) {
				seen.add("sending " + count + " " + status(task));
			}

			@Override
			public void processing(int count) {
				seen.add("processing " + count + " " + status(task) + " " + inSentItems(task));
			}
		});
		// Queued for function PA_TASK and entity TASK under the header's lid.
		SyncEngine.getInstance().submitInAsyncMode(MESSAGE_REQUEST_TYPE.RQST, task, null, "PA_TASK", "TASK", task.getLid(), false);
		// Waits until the post was sent, the reply changed TASK, and incoming data was received
		// and fully processed.
		receiveUntil(() -> heard.containsAll(Arrays.asList("send PA_TASK", "change TASK", "received", "finished")));
		// Only the first two states are compared, since more callbacks can follow.
		assertEquals(Arrays.asList("sending 1 ADD QUEUED", "processing 1 ADD SENT true"), seen.subList(0, 2));
		// After the reply the header is GLOBAL NONE and no longer in sent items, and the server
		// recorded the post (sub-type 600) as ASYNC.
		assertEquals("GLOBAL NONE", status(task));
		assertFalse(inSentItems(task));
		assertEquals("ASYNC", taken("600").get(0).get("SYNC"));
	}

	@Test
	public void pushedChangesMeetALocalChangeAsTheConflictRuleOfTheEntitySays() throws Exception {
		final List<ConflictBE> conflicts = new CopyOnWriteArrayList<ConflictBE>();
		// conflicts::addAll keeps every ConflictBE list the engine hands to the handler.
		SyncEngine.getInstance().registerSyncConflictHandler(conflicts::addAll);
		// The first push creates T3 with title and step text Server 1; the title is then changed
		// locally and marked MODIFY, so each later push meets a local change.
		push("T3", "Server 1");
		IDataStructure task = data().get("TASK_HEADER", "TASK_NO = 'T3'")[0];
		assertEquals("GLOBAL NONE", status(task));
		task.setField("TITLE", "Device");
		task.setObjectStatus(IDataStructure.OBJECT_STATUS.MODIFY);
		data().update(task);

		// DEVICE_WINS keeps the local title Device, while the step, unchanged on the device, still
		// takes Server 2.
		conflictRule("DEVICE_WINS");
		push("T3", "Server 2");
		assertEquals("Device", title("T3"));
		assertEquals("Server 2", data().get("TASK_ITEM", "TASK_NO = 'T3'")[0].getField("TEXT"));
		// APP_HANDLED leaves the stored title alone and hands the device and server headers to the
		// handler; the wait is for exactly one conflict.
		conflictRule("APP_HANDLED");
		push("T3", "Server 3");
		idleUntil(() -> conflicts.size() == 1);
		assertEquals("Device", conflicts.get(0).getDeviceHeader().getField("TITLE"));
		assertEquals("Server 3", conflicts.get(0).getServerHeader().getField("TITLE"));
		assertEquals("Device", title("T3"));
		// SERVER_WINS overwrites the title with Server 4 and the header ends GLOBAL NONE, so the
		// local change is gone.
		conflictRule("SERVER_WINS");
		push("T3", "Server 4");
		assertEquals("Server 4", title("T3"));
		assertEquals("GLOBAL NONE", status(task));
	}

	@Test
	public void systemMessagesAreHandledOnceAndCustomDataGoesToItsHandler() throws Exception {
		final AtomicReference<byte[]> custom = new AtomicReference<byte[]>();
		SyncEngine.getInstance().registerCustomDataHandler(custom::set);
		// queueMessage returns a conversation id, and the next message reuses it; the client
		// reports "Duplicate conversation id from server", and only one sub-type 100 post comes
		// back, carrying that id.
		String ping = server.queueMessage(actId, null, 9000, 100, null, system(100, ""));
		server.queueMessage(actId, ping, 9000, 100, null, system(100, ""));
		server.queueMessage(actId, null, 9000, 230, null, system(230, ""));
		server.queueMessage(actId, null, 9000, 400, null, system(400, "<Function>PA_GET_TASKS</Function>"));
		server.queueMessage(actId, null, 9000, 440, null, system(440, "<Function>PA_GET_TASKS</Function>"));
		// A type 8000, sub-type 700 message with JSON content goes to the custom data handler as
		// raw bytes.
		server.queueMessage(actId, null, 8000, 700, null, "{\"note\":1}");
		receive();
		assertEquals(Logger.LEVEL_DEBUG, FrameworkSettingsManager.getInstance().getLogLevel());
		assertEquals(1, FrameworkManager.getInstance().getDataManager().count(QueryFunction.TABLE_NAME, null));
		// The handler call, the duplicate-id exception and thread shutdown can all finish on other
		// threads after receive returns, so the test waits for all three.
		idleUntil(() -> custom.get() != null && heard.contains("exception Duplicate conversation id from server") && syncThreads().isEmpty());
		assertArrayEquals("{\"note\":1}".getBytes(), custom.get());
		assertEquals(1, taken("100").size());
		assertEquals(ping, taken("100").get(0).get("CONVID"));
		// The reply to sub-type 400 names the function in an n attribute.
		assertTrue(taken("400").get(0).get("MSG").contains("<Function n=\"PA_GET_TASKS\">"));

		// After the first batch the log level is DEBUG and one QueryFunction row exists; after
		// sub-types 220 and 450 it is ERROR and the table is empty.
		server.queueMessage(actId, null, 9000, 220, null, system(220, ""));
		server.queueMessage(actId, null, 9000, 450, null, system(450, "<Function>PA_GET_TASKS</Function>"));
		receive();
		assertEquals(Logger.LEVEL_ERROR, FrameworkSettingsManager.getInstance().getLogLevel());
		assertEquals(0, FrameworkManager.getInstance().getDataManager().count(QueryFunction.TABLE_NAME, null));
		// With no QueryFunction rows left, asking for all functions posts a second sub-type 400
		// message that has no Function element.
		SyncEngine.getInstance().sendDataRequestForAllFunctions();
		idleUntil(() -> taken("400").size() == 2);
		assertFalse(taken("400").get(1).get("MSG").contains("Function"));
	}

	@Test
	public void anInfoMessageWithAnEmptyLastFieldIsStoredWithItsDetails() throws Exception {
		// The details hold a newline and the last element, bename, is empty; the stored row keeps
		// the details as a blob, read back here as a String.
		server.queueMessage(actId, null, 9000, 100, null, system(100, "<InfoMessage><category>INFO</category><message>Maintenance</message>"
				+ "<messagedetails>From 8\nto 9</messagedetails><bename></bename></InfoMessage>"));
		receive();
		// Waits for the sub-type 100 reply post before reading the InfoMessage table.
		idleUntil(() -> taken("100").size() == 1);
		InfoMessage stored = (InfoMessage) FrameworkManager.getInstance().getDataManager().get(InfoMessage.TABLE_NAME, "MESSAGE = 'Maintenance'", InfoMessage.class)[0];
		assertEquals("From 8\nto 9", new String(stored.getMessageBlob()));
	}

	@Test
	public void aWipeMessageDropsTheDatabasesAndIsConfirmed() throws Exception {
		// A task is inserted so the app database file exists before the wipe.
		task("T4", "Keep");
		File database = new File(PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.APP_DB_FILE));
		assertTrue(database.exists());
		// A type 5000 message whose URL is the server's wipe endpoint for this activation: the
		// client drops the databases, notifies reset, and the server then records WIPE_CONFIRMED.
		server.queueMessage(actId, null, 5000, 0, null, "<Root><URL>" + server.getUrl() + "/API/v2/wipe?ACT_ID=" + actId + "</URL></Root>");
		receiveUntil(() -> heard.contains("reset"));
		assertFalse(database.exists());
		assertEquals(actId, server.messagesFrom(actId).get(1).get("WIPE_CONFIRMED")); // after the push token
	}

	@Test
	public void aWipeMessageWithoutAURLStillDropsTheDatabases() throws Exception {
		File database = new File(PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.APP_DB_FILE));
		assertTrue(database.exists());
		// With an empty Root there is no URL to confirm to, yet the database file is still
		// removed.
		server.queueMessage(actId, null, 5000, 0, null, "<Root/>");
		receiveUntil(() -> heard.contains("reset"));
		assertFalse(database.exists());
	}

	@Test
	public void anInboxHandlerStoppedInTheMiddleOfAMessageEndsBeforeTheNextOneStarts() throws Exception {
		final AtomicInteger handling = new AtomicInteger();
		final AtomicInteger most = new AtomicInteger();
		final CountDownLatch goOn = new CountDownLatch(1);
		// Tracks how many messages are in processing at once, keeping the highest count in most,
		// and holds each one until goOn opens.
		SyncEngine.getInstance().registerSynchronizationStateListener(new StateListener() {
			@Override
			public void processing(int count) {
				most.accumulateAndGet(handling.incrementAndGet(), Math::max);
				while (goOn.getCount() > 0) {
					try {
						goOn.await();
					} catch (InterruptedException e) {
						// the stop interrupts it: the message is still handled to its end
					}
				}
				handling.decrementAndGet();
			}
		});
		// Two identical messages, so a second waits in the inbox while the first is held.
		server.queueMessage(actId, null, 9000, 100, null, system(100, ""));
		server.queueMessage(actId, null, 9000, 100, null, system(100, ""));
		// Waits until the first message is held in processing and the inbox counts both.
		receiveUntil(() -> handling.get() == 1 && Inbox.getInstance().count() == 2);
		// stop() runs on its own thread because it can block on the held message; getInstance() is
		// called after it, and the second message is still handled later.
		final Thread stopper = new Thread(() -> {
			InboxHandler.getInstance().stop();
			InboxHandler.getInstance();
		});
		stopper.start();
		// Stops waiting when the stopper blocks, or when a second message already entered
		// processing, which makes most 2 and fails the last check.
		idleUntil(() -> most.get() == 2 || stopper.getState() == Thread.State.WAITING);
		// Opening goOn lets the held message end, and stopper.join returns once stop() completes.
		goOn.countDown();
		stopper.join();
		idleUntil(() -> taken("100").size() == 2);
		// most stays 1: the second message started only after the first had ended.
		assertEquals(1, most.get());
	}

	@Test
	public void pushTokenIsRegisteredOnceAndPushesForThisActivationAreHandled() throws Exception {
		// Login already posted the FCM token in a sub-type 610 message, and registering again adds
		// no second post.
		assertTrue(taken("610").get(0).get("MSG").contains("<PushId>" + FirebaseInstanceId.getInstance().getToken() + "</PushId>"));
		RegisterToFCM.sendRegistrationToServer();
		idleUntil(() -> syncThreads().isEmpty());
		assertEquals(1, taken("610").size());

		final List<NotificationBO> userMessages = new CopyOnWriteArrayList<NotificationBO>();
		RegisterToFCM.setPushNotificationListener(userMessages::add);
		// The service is built through Robolectric, so onMessageReceived can be called directly.
		final CynodexFCMMessagingService service = Robolectric.buildService(CynodexFCMMessagingService.class).create().get();
		// A NOTIFICATION for another activation id is dropped; only the one carrying actId reaches
		// the listener, giving one message with alert Hello.
		service.onMessageReceived(pushed("NOTIFICATION", "another-activation", "Not for this device"));
		service.onMessageReceived(pushed("NOTIFICATION", actId, "Hello"));
		idleUntil(() -> !userMessages.isEmpty());
		assertEquals(1, userMessages.size());
		assertEquals("Hello", userMessages.get(0).getAlert());

		// A SYSTEM push for this activation makes the client fetch the queued message, which is
		// answered by a sub-type 100 post.
		server.queueMessage(actId, null, 9000, 100, null, system(100, ""));
		service.onMessageReceived(pushed("SYSTEM", actId, ""));
		idleUntil(() -> taken("100").size() == 1);
	}

	@Test
	public void aPushThatComesAsTheRetrieverEndsIsFetchedToo() throws Exception {
		final CountDownLatch received = new CountDownLatch(1);
		final CountDownLatch goOn = new CountDownLatch(1);
		// receiving opens received and then holds the retriever until goOn opens, so a second push
		// arrives while the retriever is still busy.
		SyncEngine.getInstance().registerSynchronizationStateListener(new StateListener() {
			@Override
			public void receiving(String task) {
				received.countDown();
				try {
					goOn.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		final CynodexFCMMessagingService service = Robolectric.buildService(CynodexFCMMessagingService.class).create().get();
		server.queueMessage(actId, null, 8000, 700, null, "<Root/>");
		service.onMessageReceived(pushed("SYSTEM", actId, ""));
		// Gives the retriever up to 20 seconds to reach the first message.
		assertTrue(received.await(20, TimeUnit.SECONDS));
		// the retriever holds the last message the server had, and will not ask again: the next one comes with its push
		server.queueMessage(actId, null, 8000, 700, null, "<Root/>");
		service.onMessageReceived(pushed("SYSTEM", actId, ""));
		// Once released, pendingMessages must reach 0, so the message that came with the second
		// push was fetched as well.
		goOn.countDown();
		idleUntil(() -> server.pendingMessages(actId) == 0);
	}

	@Test
	public void withoutAConnectionTheQueuedEntityWaitsAndIsSentWhenTheNetworkReturns() throws Exception {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Saves the active network, then clears it so the sender finds no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		TASK_HEADER task = task("T5", "Offline");
		SyncEngine.getInstance().submitInAsyncMode(MESSAGE_REQUEST_TYPE.RQST, task, null, "PA_TASK", "TASK", task.getLid(), false);
		// Waits until a sync thread is parked in DataSenderThread.run; the entity is then still
		// ADD QUEUED and the server has no sub-type 600 post.
		idleUntil(() -> dataSenderWaitsForTheNetwork());
		assertEquals("ADD QUEUED", status(task));
		assertTrue(taken("600").isEmpty());
		// While the entity sits in the outbox, a sync submit of the same header must throw an
		// ApplicationException mentioning "in outbox".
		try {
			submitSync(MESSAGE_REQUEST_TYPE.RQST, data().get("TASK_HEADER", "TASK_NO = 'T5'")[0], null, true);
			fail("a queued entity was submitted again");
		} catch (ApplicationException e) {
			assertTrue(e.getMessage().contains("in outbox"));
		}

		// Restoring the network and broadcasting CONNECTIVITY_ACTION wakes the sender; exactly one
		// sub-type 600 post arrives.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		receiveUntil(() -> "GLOBAL NONE".equals(status(task)));
		assertEquals(1, taken("600").size());
	}

	@Test
	public void anAsyncPostTheServerRefusesIsDroppedWithAFailureAndTheEntityInError() throws Exception {
		TASK_HEADER task = task("T6", "Twice");
		SyncEngine.getInstance().submitInAsyncMode(MESSAGE_REQUEST_TYPE.RQST, task, null, "PA_TASK", "TASK", task.getLid(), false);
		// Waits for the reply and for the OutObject recorded by notifyDataSend.
		receiveUntil(() -> "GLOBAL NONE".equals(status(task)) && sent.get() != null);
		// The server refuses the resent object: it is discarded, the header turns GLOBAL ERROR and
		// leaves the outbox, and a FAILURE info message stores the header's lid.
		SyncEngine.getInstance().resendDataInAsyncMode(sent.get());
		idleUntil(() -> heard.contains("discarded"));
		assertEquals("GLOBAL ERROR", status(task));
		assertFalse(SyncEngine.getInstance().isInOutbox(task.getLid()));
		IDataStructure[] failures = FrameworkManager.getInstance().getDataManager().get(InfoMessage.TABLE_NAME, "CATEGORY = 'FAILURE'", InfoMessage.class);
		assertEquals(task.getLid(), failures[0].getField(InfoMessage.BE_LID));
		assertEquals(1, taken("600").size());
	}

	// ---- helpers ----

	private static IDataManager data() throws Exception {
		// Holds the app entities; info messages and query functions are read through the
		// framework's data manager instead.
		return ApplicationManager.getInstance().getDataManager();
	}

	/**
	 * Inserts the header first so its lid is set, then one TASK_ITEM per step with fid set to that
	 * lid and STEP_NO counting from 1; ("T1", "Paint", "Sand", "Prime") gives steps 1 Sand and 2
	 * Prime.
	 */
	private static TASK_HEADER task(String number, String title, String... steps) throws Exception {
		TASK_HEADER header = new TASK_HEADER();
		header.setField("TASK_NO", number);
		header.setField("TITLE", title);
		data().insert(header);
		for (int i = 0; i < steps.length; i++) {
			TASK_ITEM item = new TASK_ITEM();
			item.setFid(header.getLid());
			item.setField("TASK_NO", number);
			item.setField("STEP_NO", i + 1);
			item.setField("TEXT", steps[i]);
			data().insert(item);
		}
		return header;
	}

	/**
	 * Returns false instead of throwing, as it is called from state-listener callbacks on sync
	 * threads.
	 */
	private static boolean inSentItems(IDataStructure task) {
		try {
			return SyncEngine.getInstance().isInSentItems(task.getLid());
		} catch (ApplicationException e) {
			return false;
		}
	}

	/** The object and sync status of the stored task (also read on the sync threads, so it does not throw). */
	private static String status(IDataStructure task) {
		try {
			IDataStructure stored = data().get("TASK_HEADER", "LID = '" + task.getLid() + "'")[0];
			return stored.getObjectStatus() + " " + stored.getSyncStatus();
		} catch (Exception e) {
			// The exception becomes text, so comparing it with a status such as GLOBAL NONE fails
			// and a polling predicate keeps waiting.
			return e.toString();
		}
	}

	private static String title(String number) throws Exception {
		return (String) data().get("TASK_HEADER", "TASK_NO = '" + number + "'")[0].getField("TITLE");
	}

	private static void conflictRule(String rule) throws Exception {
		// Changes the rule on the TASK metadata held by ApplicationManager, so the next push of
		// TASK follows it.
		ApplicationManager.getInstance().getBusinessEntityMeta("TASK").setConflictRule(rule);
	}

	private static String system(int subType, String content) {
		// Content is inserted as-is, so callers pass XML fragments or an empty string.
		return "<Root type=\"9000\"><data subtype=\"" + subType + "\">" + content + "</data></Root>";
	}

	private static RemoteMessage pushed(String type, String activationId, String text) {
		// The push XML sits under the data key with the type, activation id and message text.
		return new RemoteMessage("platform", Collections.singletonMap("data", "<CynodexPushNotification type=\"" + type + "\"><id>"
				+ activationId + "</id><NotificationMessage>" + text + "</NotificationMessage></CynodexPushNotification>"));
	}

	/** The server pushes a task with its title and a step of that text, and the inbox is polled until it is processed. */
	private void push(String number, String title) throws Exception {
		// The step text repeats the title, so a test can tell which push a stored step came from.
		server.queueMessage(actId, null, 8000, 600, "PUSH", "<Root><BE n=\"TASK\"><H n=\"TASK_HEADER\"><F n=\"TASK_NO\">" + number
				+ "</F><F n=\"TITLE\">" + title + "</F></H><I n=\"TASK_ITEM\"><F n=\"TASK_NO\">" + number
				+ "</F><F n=\"STEP_NO\">1</F><F n=\"TEXT\">" + title + "</F></I></BE></Root>");
		receive();
	}

	/**
	 * Polls the inbox until the server has nothing left for this device and the client has processed what came: the inbox
	 * row of a message in hand is already gone, so the threads are let end too.
	 */
	private void receive() throws Exception {
		receiveUntil(() -> server.pendingMessages(actId) == 0 && Inbox.getInstance().count() == 0 && !InboxHandler.getInstance().isAlive());
		idleUntil(() -> syncThreads().isEmpty());
	}

	/** The message posts of the given sub-type that the server took from this device. */
	private List<Map<String, String>> taken(String subType) {
		// Keeps the server's order, so get(1) is the second post of that sub-type from this
		// activation.
		return server.messagesFrom(actId).stream().filter(m -> subType.equals(m.get("MSG_SUB_TYPE"))).collect(Collectors.toList());
	}

	/** The DataSender's thread waits in its own run(), on the listener it gave the NetworkChangeReceiver. */
	private static boolean dataSenderWaitsForTheNetwork() {
		// Only the top three frames of each WAITING sync thread are checked, so the wait must sit
		// close to DataSenderThread.run and not deep inside another call.
		return syncThreads().stream().anyMatch(t -> t.getState() == Thread.State.WAITING && Arrays.stream(t.getStackTrace()).limit(3)
				.anyMatch(f -> f.getClassName().endsWith("DataSenderThread") && "run".equals(f.getMethodName())));
	}

	/**
	 * Submits for PA_TASK and waits until the callback has set the response.
	 */
	private static ISyncResponse submitSync(MESSAGE_REQUEST_TYPE type, IDataStructure header, String customData, boolean autoSave) throws Exception {
		final AtomicReference<ISyncResponse> response = new AtomicReference<ISyncResponse>();
		SyncEngine.getInstance().submitInSyncMode(type, header, customData, "PA_TASK", autoSave, response::set);
		idleUntil(() -> response.get() != null);
		return response.get();
	}

	/**
	 * Turns notifications into entries in heard and the last send into sent; methods no test waits
	 * on stay empty.
	 */
	private static class Listener implements NotificationListener {
		public void notifyDataChange(Vector notifications) {
			for (Object notification : notifications) {
				heard.add("change " + ((DataNotification) notification).getBeName());
			}
		}
		public void notifyDataReceiveCompletion() { heard.add("received"); }
		public void notifyDataSend(OutObject outObject) { sent.set(outObject); heard.add("send " + outObject.getFunctionName()); }
		public void notifyException(Exception e) { heard.add("exception " + e.getMessage()); }
		public void notifyServerMessages(Vector messages) { heard.add("messages"); }
		public void notifyDemoMode(String mode) { }
		public void notifyAttachmentDownloadSuccess(AttachmentItem item) { }
		public void notifyAttachmentDownloadFailure(AttachmentItem item, String message) { }
		public void notifyApplicationReset() { heard.add("reset"); }
		public void notifyOutBoxItemDiscarded(InfoMessage infoMessage) { heard.add("discarded"); }
		public void notifyAttachmentOutBoxItemDiscarded(InfoMessage infoMessage) { }
		public void notifyAttachmentSendAbort() { }
		public void notifyDataSendAbort() { heard.add("send abort"); }
		public void notifyDataRetreiverAbort() { heard.add("receive abort"); }
		public void notifyIncomingDataProcessingFinished() { heard.add("finished"); }
	}

	/**
	 * Empty callbacks, so a test overrides only what it watches.
	 */
	private static class StateListener implements SynchronizationStateListener {
		public void sending(int count) { }
		public void receiving(String task) { }
		public void processing(int count) { }
		public void waitingToConnect() { }
		public void idle() { }
	}
}
