/*
 * Runs the app under Robolectric against the platform server replacement and checks attachment
 * jobs and log jobs. The attachment jobs covered are the upload of attachment items before their
 * task is submitted, in sync and async mode, an upload the server refuses, and queued and
 * automatic downloads. The log jobs covered are the log screen's menu, the logger's level and file
 * rotation, and sending the zipped log by email or to the server. Every test starts with the
 * overridden loggedIn, which swaps in a proxy listener that records each framework notification
 * into events. Each test then polls with idleUntil until the expected event, row state or server
 * upload shows up. The attachments helper renders stored rows as "UID STATUS filename", so one
 * assertEquals checks all three values together.
 */
package com.cynodex.sync.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.logger.Logger;
import com.cynodex.message.UNVDataHelper;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.AttachmentItem.ATTACHMENT_ITEM_STATUS;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.OutObject;
import com.cynodex.sync.SyncConstants.MESSAGE_REQUEST_TYPE;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.sync.response.SyncBEResponse;
import com.cynodex.ui.AppTest;
import com.cynodex.ui.LogActivity;
import com.cynodex.ui.StartActivity.TASK_ATTACHMENT;
import com.cynodex.ui.StartActivity.TASK_HEADER;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.PathManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AttachmentAndLogJobsTest extends AppTest {

	/**
	 * Written as the local file of every item to upload and stored on the server for every
	 * download, so comparing bytes with it shows the content went through unchanged; the explicit
	 * UTF-8 keeps the array the same on every platform.
	 */
	private static final byte[] NOTE = "A note for the task\n".getBytes(StandardCharsets.UTF_8);

	/** The framework's notifications: the method name, then the UID of the attachment item or, for notifyDataSend, onDataSend. */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * Read when notifyDataSend arrives, so the test captures the rows as stored at that moment. It
	 * is volatile because the test thread sets it while the proxy runs on framework threads. The
	 * default empty text records the event as "notifyDataSend " followed by nothing.
	 */
	private volatile Supplier<String> onDataSend = () -> "";

	/**
	 * The logger's level is set statically, and two tests raise it to DEBUG, so it is put back to
	 * ERROR after each test so that the next test does not log debug lines.
	 */
	@After
	public void resetLogLevel() {
		Logger.setLogLevel(Logger.LEVEL_ERROR);
	}

	/**
	 * In both modes the item must already show UPLOADED, under the server's GUID and with its
	 * local file renamed to GUID_note.txt, at the point where the entity's result is reported. In
	 * sync mode that point is the response callback; in async mode it is notifyDataSend.
	 */
	@Test
	public void syncAndAsyncSubmitsUploadTheAttachmentBeforeTheEntity() throws Exception {
		loggedIn();
		TASK_HEADER sync = task("T1");
		itemForUpload(sync, "L1");
		AtomicReference<String> atAnswer = new AtomicReference<String>();
		// The callback reads the rows while the response is handled, so the assertion sees their
		// state at answer time and not after later work.
		SyncEngine.getInstance().submitInSyncMode(MESSAGE_REQUEST_TYPE.RQST, sync, null, "PA_TASK", false, response -> atAnswer.set(attachments(sync)));
		idleUntil(() -> atAnswer.get() != null);
		// The expected text shows the local UID L1 was replaced by the GUID the server gave the
		// first UPLOAD_ATTACHMENT.
		String guid = server.getUploads("UPLOAD_ATTACHMENT").get(0);
		assertEquals(guid + " UPLOADED " + guid + "_note.txt", atAnswer.get());
		assertArrayEquals(NOTE, server.getFile(guid));

		TASK_HEADER async = task("T2");
		itemForUpload(async, "L2");
		// Set before the submit so the proxy can read the rows as soon as the framework reports
		// the send.
		onDataSend = () -> attachments(async);
		SyncEngine.getInstance().submitInAsyncMode(MESSAGE_REQUEST_TYPE.RQST, async, null, "PA_TASK", "TASK", async.getLid(), false);
		idleUntil(() -> event("notifyDataSend") != null);
		// Index 1 because the sync submit above already made upload 0 on the same server.
		guid = server.getUploads("UPLOAD_ATTACHMENT").get(1);
		assertEquals("notifyDataSend " + guid + " UPLOADED " + guid + "_note.txt", event("notifyDataSend"));
		assertArrayEquals(NOTE, server.getFile(guid));
	}

	@Test
	public void refusedUploadStopsTheSubmitOfTheEntity() throws Exception {
		loggedIn();
		// the password changed on the server: it answers the uploads of the device with ERROR
		server.addUser("ACME", "JOHN", "changed", "John", "Doe", "john@acme.test");
		TASK_HEADER sync = task("T1");
		itemForUpload(sync, "L1");
		AtomicReference<String> error = new AtomicReference<String>();
		// The cast to SyncBEResponse is needed to read the error text of the failed submit.
		SyncEngine.getInstance().submitInSyncMode(MESSAGE_REQUEST_TYPE.RQST, sync, null, "PA_TASK", false, response -> error.set(((SyncBEResponse) response).getErrorMessage()));
		idleUntil(() -> error.get() != null);
		// The actual message doubles as the assertion message, so a failure shows what came back.
		assertTrue(error.get(), error.get().contains("No GUID return for this Attachment in response."));
		// The item keeps its local UID and SAVED_FOR_UPLOAD, so it can be sent again later.
		assertEquals("L1 SAVED_FOR_UPLOAD note.txt", attachments(sync));

		TASK_HEADER async = task("T2");
		itemForUpload(async, "L2");
		SyncEngine.getInstance().submitInAsyncMode(MESSAGE_REQUEST_TYPE.RQST, async, null, "PA_TASK", "TASK", async.getLid(), false);
		// In async mode the refusal is reported as an abort notification instead of a response.
		idleUntil(() -> event("notifyAttachmentSendAbort") != null);
		// The header is marked ERROR, no outgoing object is left queued, and the server logged no
		// attachment upload from either submit.
		assertEquals(IDataStructure.SYNC_STATUS.ERROR, data().get("TASK_HEADER", "LID = '" + async.getLid() + "'")[0].getSyncStatus());
		assertEquals(0, FrameworkManager.getInstance().getDataManager().count(OutObject.TABLE_NAME, null));
		assertTrue(server.getUploads("UPLOAD_ATTACHMENT").isEmpty());
	}

	@Test
	public void queuedDownloadSavesTheFileAndNotifiesSuccess() throws Exception {
		loggedIn();
		TASK_HEADER task = task("T1");
		String guid = server.putFile(NOTE);
		// autoDownload is null here: an explicit queueForDownload does not depend on that flag.
		TASK_ATTACHMENT item = incoming(task, guid, "report.txt", null);

		Attachment.queueForDownload(item, "1");
		// The proxy appends the item's UID to the method name, so the key names this exact GUID.
		idleUntil(() -> event("notifyAttachmentDownloadSuccess " + guid) != null);
		assertEquals(guid + " DOWNLOADED " + guid + "_report.txt", attachments(task));
		assertArrayEquals(NOTE, Files.readAllBytes(new File(attachmentFolder(), guid + "_report.txt").toPath()));
		// A finished download leaves the queue empty.
		assertTrue(AttachmentQHelper.getInstance().getAllItems().isEmpty());
	}

	@Test
	public void onlyIncomingItemsMarkedForAutoDownloadAndNotYetPresentAreDownloaded() throws Exception {
		loggedIn();
		TASK_HEADER task = task("T1");
		// The folder may not exist before the first download, and the write of present.txt needs
		// it.
		attachmentFolder().mkdirs();
		// A file already there under the item's file name makes that item count as present.
		Files.write(new File(attachmentFolder(), "present.txt").toPath(), NOTE);
		String auto = server.putFile(NOTE);
		String present = server.putFile(NOTE);
		String manual = server.putFile(NOTE);

		// Three incoming items, each marked with "true", "false" or "true": only auto.txt is both
		// marked and absent. It is queued last, so the test waits for its success.
		Attachment.checkAttachmentAndQueueAutoDownload(incoming(task, present, "present.txt", "true"));
		Attachment.checkAttachmentAndQueueAutoDownload(incoming(task, manual, "manual.txt", "false"));
		Attachment.checkAttachmentAndQueueAutoDownload(incoming(task, auto, "auto.txt", "true"));
		idleUntil(() -> event("notifyAttachmentDownloadSuccess " + auto) != null);
		assertEquals(auto + " DOWNLOADED " + auto + "_auto.txt", attachments(task, auto));
		// DEFAULT with "-" means the item was left untouched and has no local path.
		assertEquals(present + " DEFAULT -", attachments(task, present));
		assertEquals(manual + " DEFAULT -", attachments(task, manual));
		// This counts download notifications of any outcome, success or failure, to show that only
		// auto was handled.
		assertEquals(1, events.stream().filter(event -> event.startsWith("notifyAttachmentDownload")).count());
	}

	@Test
	public void downloadAnsweredWithErrorMarksTheItemAndNotifiesFailure() throws Exception {
		loggedIn();
		TASK_HEADER task = task("T1");
		// The server has no file under UNKNOWN, so it answers the download with an error.
		TASK_ATTACHMENT item = incoming(task, "UNKNOWN", "lost.txt", null);

		Attachment.queueForDownload(item, "1");
		idleUntil(() -> event("notifyAttachmentDownloadFailure UNKNOWN") != null);
		// The failure leaves the item marked ERROR_IN_DOWNLOAD with no local file, and it is
		// removed from the queue.
		assertEquals("UNKNOWN ERROR_IN_DOWNLOAD -", attachments(task));
		assertTrue(AttachmentQHelper.getInstance().getAllItems().isEmpty());
		// The failure is also stored as one FAILURE info message in the framework database, tied
		// to the task's LID.
		assertEquals(1, FrameworkManager.getInstance().getDataManager().count(InfoMessage.TABLE_NAME,
				"BE_LID = '" + task.getLid() + "' AND CATEGORY = 'FAILURE' AND MESSAGE = 'No attachment with GUID UNKNOWN'"));
	}

	@Test
	public void logScreenShowsSearchesMovesRefreshesDeletesAndSetsTheLevel() throws Exception {
		loggedIn();
		logged("first-marker");
		LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
		// The page is reached by child position: child 1 is the size label and child 2 the scroll
		// view holding the editor, so a change to the layout order breaks these casts.
		ViewGroup page = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		TextView size = (TextView) page.getChildAt(1);
		ScrollView scroll = (ScrollView) page.getChildAt(2);
		EditText log = (EditText) scroll.getChildAt(0);
		// The screen loads the log in the background and posts the text to the main looper.
		idleUntil(() -> log.getText().toString().contains("first-marker"));
		assertTrue(size.getText().toString().startsWith("Size:"));

		RoboMenu menu = new RoboMenu(screen);
		// This fills the RoboMenu with items 100 to 107, which the test then clicks by id.
		assertTrue(screen.onPrepareOptionsMenu(menu));
		SearchView search = (SearchView) menu.findItem(100).getActionView();
		// Submitting a query that matches selects it, so the selection starts at the match's
		// offset.
		search.setQuery("first-marker", true);
		assertEquals(log.getText().toString().indexOf("first-marker"), log.getSelectionStart());
		search.setQuery("no-such-text", true);
		TextView noMatch = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("No Matches.", noMatch.getText().toString());

		shadowOf(screen).clickMenuItem(103);
		frame(scroll);
		// Item 103 scrolls to the end. The bottom position is the editor's height minus the
		// viewport, which is the scroll view's height less its top and bottom padding.
		assertEquals(log.getHeight() - scroll.getHeight() + scroll.getPaddingTop() + scroll.getPaddingBottom(), scroll.getScrollY());
		shadowOf(screen).clickMenuItem(102);
		frame(scroll);
		assertEquals(0, scroll.getScrollY());

		logged("second-marker");
		// Item 104 rereads the log, so the line written after the screen opened appears.
		shadowOf(screen).clickMenuItem(104);
		idleUntil(() -> log.getText().toString().contains("second-marker"));

		shadowOf(screen).clickMenuItem(107);
		ListView levels = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
		// Position 2 of the level list is DEBUG. The choice is applied to the logger and also
		// stored in the framework settings.
		levels.performItemClick(levels.getChildAt(2), 2, 2);
		assertEquals(Logger.LEVEL_DEBUG, Logger.getDefaultLogLevel());
		assertEquals(Logger.LEVEL_DEBUG, FrameworkSettingsManager.getInstance().getLogLevel());

		// Item 101 deletes the log. The screen clears at once, while the logger writes its cleared
		// marker in the background.
		shadowOf(screen).clickMenuItem(101);
		assertEquals("Size:0 Kb", size.getText().toString());
		assertEquals("", log.getText().toString());
		idleUntil(() -> Logger.getLogs().contains("LOG CLEARED ON"));
		assertFalse(Logger.getLogs().contains("first-marker"));
		search.setQuery("no-such-text", true); // the offset of the match before the delete lies past the end of the log now
		assertEquals("No Matches.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void loggerWritesAtTheSetLevelAndRotatesItsFile() throws Exception {
		loggedIn();
		// DEBUG is below the default ERROR level, so this line is not written.
		Logger.d("hidden-debug");
		logged("shown-error");
		assertFalse(Logger.getLogs().contains("hidden-debug"));
		Logger.setLogLevel(Logger.LEVEL_DEBUG);
		logged("shown-debug");

		File file = new File(Logger.getLogFilePath());
		File backup = new File(file.getParentFile(), "LOG_BACKUP.txt");
		StringBuilder big = new StringBuilder("big-entry");
		// The entry starts at 9 characters and grows by 11 per loop, stopping at 9 + 11 × 100000 =
		// 1100009 ASCII characters, enough to pass the size limit in one write.
		while (big.length() < 1100000) {
			big.append(" 0123456789");
		}
		Logger.e(big.toString());
		// This waits until the oversized file is on disk, or until it has already been rotated.
		idleUntil(() -> file.length() > 1024000 || backup.exists());
		// The test expects the next write to move the oversized file to LOG_BACKUP.txt and start a
		// fresh log, which the two assertions below check.
		logged("after-rotation");
		assertTrue(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8).contains("big-entry"));
		assertFalse(Logger.getLogs().contains("big-entry"));

		// Deleting the logs also removes the backup, and writes the cleared marker into the new
		// log.
		Logger.deleteLogs();
		assertFalse(backup.exists());
		idleUntil(() -> Logger.getLogs().contains("LOG CLEARED ON"));
	}

	@Test
	public void sendingByEmailOffersTheZippedLogThroughTheFileProvider() throws Exception {
		loggedIn();
		logged("mail-marker");
		LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
		// Item 105 zips the log into the external temp folder and offers it through a chooser.
		shadowOf(screen).clickMenuItem(105);

		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_SUBJECT).matches("Logs from JOHN-.* for TASKS"));
		Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream is a FileProvider content URI for the zip, under the temp path of the app's
		// provider authority.
		assertEquals("content://com.cynodex.ui.provider/temp/unv_log.zip", zip.toString());
		String content = entry(new FileInputStream(new File(screen.getExternalFilesDir("temp"), "unv_log.zip")), "LOGS.txt");
		assertTrue(content.contains("mail-marker"));
		// The zipped LOGS.txt holds the log lines plus a framework snapshot.
		assertTrue(content.contains("FRAMEWORK SNAPSHOT"));
	}

	@Test
	public void sendingToTheServerUploadsTheZippedLogAndTheDatabaseDump() throws Exception {
		loggedIn();
		logged("server-marker");
		LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
		// Item 106 sends the zipped log to the server on a LogSenderThread.
		shadowOf(screen).clickMenuItem(106);
		idleUntil(() -> ShadowToast.showedToast(MessageHelper.getInstance().getValue("SENDING_LOG_SUCCESS")));
		// The toast can appear before the thread ends, so the test waits until no such thread
		// remains before it reads the uploads.
		idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("$LogSenderThread")));
		List<String> logs = server.getUploads("UPLOAD_LOG");
		assertEquals(1, logs.size());
		assertTrue(entry(new ByteArrayInputStream(server.getFile(logs.get(0))), "LOGS.txt").contains("server-marker"));

		UNVDataHelper.exportApplicationData();
		idleUntil(() -> !server.getUploads("UPLOAD_DATA").isEmpty());
		// A null name takes the first entry, the database file. ISO-8859-1 maps every byte to a
		// character, so the binary file's header can be matched as text.
		String database = entry(new ByteArrayInputStream(server.getFile(server.getUploads("UPLOAD_DATA").get(0))), null);
		assertTrue(database.startsWith("SQLite format 3"));

		server.addUser("ACME", "JOHN", "changed", "John", "Doe", "john@acme.test");
		// After the password change on the server the second send fails, and it adds no log
		// upload.
		shadowOf(screen).clickMenuItem(106);
		idleUntil(() -> ShadowToast.showedToast(MessageHelper.getInstance().getValue("SENDING_LOG_FAILED")));
		assertEquals(1, server.getUploads("UPLOAD_LOG").size());
	}

	@Override
	protected void loggedIn() throws Exception {
		super.loggedIn();
		// Methods whose first argument is an attachment item are recorded with its UID;
		// notifyDataSend is recorded with whatever onDataSend supplies at that moment.
		InvocationHandler record = (proxy, method, args) -> {
			String event = method.getName();
			if (args != null && args[0] instanceof AttachmentItem) {
				event += " " + ((AttachmentItem) args[0]).getUid();
			} else if ("notifyDataSend".equals(event)) {
				event += " " + onDataSend.get();
			}
			events.add(event);
			return null;
		};
		// listen first waits for the framework's threads to go idle, so no notification from the
		// login reaches the recorder.
		listen((NotificationListener) Proxy.newProxyInstance(NotificationListener.class.getClassLoader(), new Class<?>[] { NotificationListener.class }, record));
	}

	/** The first notification that starts so, or null. */
	private String event(String start) {
		// events is a CopyOnWriteArrayList, so this scan is safe while framework threads append.
		// It returns the earliest match in arrival order.
		return events.stream().filter(event -> event.startsWith(start)).findFirst().orElse(null);
	}

	private static IDataManager data() throws Exception {
		return ApplicationManager.getInstance().getDataManager();
	}

	private static void logged(String text) throws Exception {
		// Logged at ERROR so the line is written at the default level. The wait is there because
		// the text reaches the log file only in the background.
		Logger.e(text);
		idleUntil(() -> Logger.getLogs().contains(text));
	}

	private static TASK_HEADER task(String number) throws Exception {
		TASK_HEADER task = new TASK_HEADER();
		task.setField("TASK_NO", number);
		// The insert gives the task its LID, which the items read as their FID.
		data().insert(task);
		return task;
	}

	/** An attachment item the app took and saved for upload with the task. */
	private static void itemForUpload(TASK_HEADER task, String localUid) throws Exception {
		// One cache file per local UID, so two items never share a file.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), localUid + ".txt");
		Files.write(file.toPath(), NOTE);
		TASK_ATTACHMENT item = item(task, localUid, "note.txt");
		item.setLocalPath(file.getPath());
		item.setAttachmentStatus(ATTACHMENT_ITEM_STATUS.SAVED_FOR_UPLOAD);
		data().insert(item);
	}

	/** An attachment item of the task as the server sent it, as the reconcilers store it. */
	private static TASK_ATTACHMENT incoming(TASK_HEADER task, String uid, String fileName, String autoDownload) throws Exception {
		TASK_ATTACHMENT item = item(task, uid, fileName);
		item.setAutoDownload(autoDownload);
		// GLOBAL marks the row as known to the server, as rows from the reconcilers are.
		item.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
		data().insert(item);
		return item;
	}

	private static TASK_ATTACHMENT item(TASK_HEADER task, String uid, String fileName) throws Exception {
		TASK_ATTACHMENT item = new TASK_ATTACHMENT();
		item.setFid(task.getLid());
		item.setUid(uid);
		item.setFileName(fileName);
		item.setMimeType("text/plain");
		return item;
	}

	private static File attachmentFolder() {
		return new File(PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.ATTACHMENT_FOLDER));
	}

	/** UID, status and local file name of the task's attachment items (of one UID if given), as stored now. */
	private static String attachments(TASK_HEADER task, String... uid) {
		try {
			StringBuilder rows = new StringBuilder();
			// Only the first optional UID is used; without one, every attachment row of the task
			// is listed, joined by ", ".
			for (IDataStructure row : data().get("TASK_ATTACHMENT", "FID = '" + task.getLid() + "'" + (uid.length > 0 ? " AND UID = '" + uid[0] + "'" : ""))) {
				AttachmentItem item = (AttachmentItem) row;
				String path = (String) item.getField(AttachmentItem.LOCAL_PATH);
				rows.append(rows.length() > 0 ? ", " : "").append(item.getUid()).append(' ').append(item.getAttachmentStatus())
						.append(' ').append(path == null ? "-" : new File(path).getName());
			}
			return rows.toString();
		} catch (Exception e) {
			return e.toString();
		}
	}

	/** Robolectric does not draw: lets the animated scroll end and applies it, as the next frame would. */
	private static void frame(ScrollView scroll) {
		// Moving the paused main looper's clock a second ahead lets the scroll animation finish;
		// computeScroll then applies the final position, as drawing would.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		scroll.computeScroll();
	}

	/** The text of a zip entry (of the first one if name is null). */
	private static String entry(InputStream zip, String name) throws Exception {
		try (ZipInputStream in = new ZipInputStream(zip)) {
			// Entries are read in order, and the first one that fits is returned whole.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				if (name == null || name.equals(entry.getName())) {
					return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
				}
			}
		}
		// Reached when no entry matches, including an empty zip.
		return null;
	}
}
