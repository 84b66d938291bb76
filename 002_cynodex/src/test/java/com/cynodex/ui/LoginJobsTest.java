/*
 * Robolectric tests that drive the app's launch and login screens against a test server. They
 * cover first login with activation, refused input, choosing among several front-end ids, the
 * local password after a restart, keeping a task typed while the server is silent, and reading
 * login data from QR XML. Each test builds activities from the intent the app starts next and
 * clicks or types into their views. It then idles the main looper or waits on a condition before
 * checking settings, data counts or the latest dialog.
 */
package com.cynodex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.core.RuntimeEngine;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.model.CynodexQRAuthentication;
import com.cynodex.model.InfoMessage;
import com.cynodex.parser.CynodexQRAuthenticationParser;
import com.cynodex.sync.SyncConstants.MESSAGE_REQUEST_TYPE;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.in.InboxHandler;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.FrameworkHelper;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.xml.sax.InputSource;

public class LoginJobsTest extends AppTest {

	@Test
	public void firstStartOpensTheLoginScreenWithItsFields() {
		// start() yields the intent the launch screen fires; with nothing activated yet it must
		// point at the login activity.
		Intent next = start();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals("Version: 1.0", ((TextView) login.findViewById(R.id.versionText)).getText().toString());
	}

	@Test
	public void firstLoginActivatesAndOpensHome() throws Exception {
		final LoginActivity login = firstLogin("john", "secret");
		// Login completes asynchronously, so the test waits for the activity to finish before
		// reading which activity was started next.
		idleUntil(() -> login.isFinishing());
		assertEquals(Home.class.getName(), nextStarted());
		// The lower-case user id typed on the screen is stored upper-cased.
		assertEquals("JOHN", UserSettingsManager.getInstance().getCynodexUserId());
		assertEquals(url(), FrameworkSettingsManager.getInstance().getUrl());
		assertNotNull(FrameworkSettingsManager.getInstance().getActId());
		// A fresh activation leaves the task item table empty.
		assertEquals(0, ApplicationManager.getInstance().getDataManager().count("TASK_ITEM", null));

		// the app sends the push token (stored once the server took it) and hears the framework: an async answer is taken in without a failure
		final String token = FirebaseInstanceId.getInstance().getToken();
		idleUntil(() -> token.equals(FrameworkSettingsManager.getInstance().getPushToken()));
		final StartActivity.TASK_HEADER task = new StartActivity.TASK_HEADER();
		task.setField("TASK_NO", "T1");
		ApplicationManager.getInstance().getDataManager().insert(task);
		// The header is submitted as an async request, so its answer only arrives later through
		// the inbox; receiveUntil keeps taking messages until the row's status turns GLOBAL.
		SyncEngine.getInstance().submitInAsyncMode(MESSAGE_REQUEST_TYPE.RQST, task, null, "PA_TASK", "TASK", task.getLid(), false);
		receiveUntil(() -> ApplicationManager.getInstance().getDataManager().get("TASK_HEADER", "LID = '" + task.getLid() + "'")[0]
				.getObjectStatus() == IDataStructure.OBJECT_STATUS.GLOBAL);
		// Waiting until no sync thread remains means any failure message from handling the answer
		// is already written when failures are counted.
		idleUntil(() -> syncThreads().isEmpty());
		assertEquals(0, FrameworkManager.getInstance().getDataManager().count(InfoMessage.TABLE_NAME, "CATEGORY = 'FAILURE'"));
	}

	@Test
	public void wrongPasswordIsRefusedAndNothingIsActivated() throws Exception {
		final LoginActivity login = firstLogin("john", "wrong");
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Invalid credentials", message.getText().toString());
		assertFalse(login.isFinishing());
		// A refused login must leave the framework uninitialized, so nothing stays activated.
		assertFalse(RuntimeEngine.isFrameworkInitialized());
	}

	@Test
	public void emptyUserIsRefusedByTheScreen() {
		LoginActivity login = firstLogin("", "secret");
		TextInputLayout user = login.findViewById(R.id.usernameLayout);
		// The empty user never reaches the server: the screen shows the error text kept under the
		// message key on the user field.
		assertEquals(MessageHelper.getInstance().getValue("LOGIN_ACTIVITY_INVALID_USER_ID"), user.getError().toString());
	}

	@Test
	public void oneOfSeveralFrontendIdsIsChosen() throws Exception {
		// A user with two front-end ids makes the app ask which one to use in a list dialog.
		server.addUser("ACME", "MARY", "pw", "Mary", "Major", "mary@acme.test", "PHONE1", "PHONE2");
		final LoginActivity login = firstLogin("mary", "pw");
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		ListView ids = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Clicking position 1 picks the second entry, which is why the stored id must be the
		// second phone value.
		ids.performItemClick(ids.getChildAt(1), 1, 1);
		idleUntil(() -> login.isFinishing());
		assertEquals("PHONE2", FrameworkSettingsManager.getInstance().getFrontEndUserId());
	}

	@Test
	public void restartAfterActivationAsksForTheLocalPassword() throws Exception {
		loggedIn();
		// Shutting down after activation makes the next start go to the local login instead of the
		// first login.
		FrameworkHelper.shutdown();

		Intent next = start();
		assertEquals(LoginLocalActivity.class.getName(), next.getComponent().getClassName());
		LoginLocalActivity local = Robolectric.buildActivity(LoginLocalActivity.class, next).setup().get();
		assertEquals("JOHN", ((EditText) local.findViewById(R.id.usernameEditText)).getText().toString());
		((EditText) local.findViewById(R.id.passwordEditText)).setText("wrong");
		final Bundle saved = new Bundle();
		local.onSaveInstanceState(saved);
		// No value in the saved state may equal the typed password, so the password is not carried
		// across recreation.
		assertFalse(saved.keySet().stream().anyMatch(key -> "wrong".equals(saved.get(key))));
		local.findViewById(R.id.login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A wrong local password starts nothing and shows a dialog.
		assertNull(nextStarted());
		assertNotNull(ShadowDialog.getLatestDialog());

		// The server is stopped before the right password is typed, so the successful local login
		// proves it needs no server.
		server.stop();
		((EditText) local.findViewById(R.id.passwordEditText)).setText("secret");
		local.findViewById(R.id.login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Home.class.getName(), nextStarted());
	}

	@Test
	public void aTaskTypedWhileTheServerCannotBeReachedIsKeptWhenTheAppCloses() throws Exception {
		loggedIn();
		int port = server.getPort();
		server.stop();
		FrameworkHelper.shutdown();
		// Keeping the port before stopping the server lets the test reopen that same port below as
		// a socket that never answers.
		localLogin();
		// a retriever that the login starts late asks in vain too, and the close waits for it
		UserSettingsManager.getInstance().setConnectionTimeout(10);
		// Starting from no sync threads makes the thread checks below refer only to threads
		// started afterwards.
		idleUntil(() -> syncThreads().isEmpty());
		// the server's port takes connections and never answers
		try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
			// a message waits in the outbox: the sender waits for the answer to its post, holding its lock
			SyncEngine.getInstance().queuePushNotificationTestMessage();
			// The sender is polled until it is RUNNABLE with submitRequest on its stack, the state
			// a thread shows while reading a socket.
			idleUntil(() -> waitsIn("DataSenderThread", "submitRequest", Thread.State.RUNNABLE));
			// the inbox handler, started as a login starts it, finds the inbox empty and waits for the sender
			InboxHandler.getInstance().start();
			// BLOCKED means the handler is waiting to enter a monitor, not sleeping or idle.
			idleUntil(() -> waitsIn("InboxHandlerThread", "unblock", Thread.State.BLOCKED));

			final StartActivity.TASK_HEADER task = new StartActivity.TASK_HEADER();
			task.setField("TASK_NO", "T1");
			ApplicationManager.getInstance().getDataManager().insert(task);
			// This shutdown runs while both threads are stuck and the silent socket is still open;
			// the task inserted just before must survive it.
			FrameworkHelper.shutdown();
		}
		// Once the socket is closed, a further shutdown and a new local login read back what was
		// stored, and exactly one header is expected.
		shutdownAgain();
		localLogin();
		assertEquals(1, ApplicationManager.getInstance().getDataManager().count("TASK_HEADER", null));
	}

	/** Starts the app again and logs JOHN in on the local login screen. */
	private static void localLogin() {
		LoginLocalActivity local = Robolectric.buildActivity(LoginLocalActivity.class, start()).setup().get();
		((EditText) local.findViewById(R.id.passwordEditText)).setText("secret");
		local.findViewById(R.id.login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Fails the calling test unless the click started the home screen.
		assertEquals(Home.class.getName(), nextStarted());
	}

	/** Whether the framework's thread of that class is in that state with the method on its stack. */
	private static boolean waitsIn(String thread, String method, Thread.State state) {
		// Threads are matched by the end of their class name; all three conditions must hold on
		// the same thread in one snapshot, which can change right after.
		return syncThreads().stream().anyMatch(t -> t.getClass().getName().endsWith(thread) && t.getState() == state
				&& Arrays.stream(t.getStackTrace()).anyMatch(f -> method.equals(f.getMethodName())));
	}

	@Test
	public void aQRCodesLoginDataIsReadByTheApp() throws Exception {
		CynodexQRAuthenticationParser parser = new CynodexQRAuthenticationParser();
		// Two entries in one root: the first has every field, the second lacks password and
		// domain.
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<Root>"
				+ "<CynodexQRAuthentication><URL>https://acme.test</URL><USER>JOHN</USER><PASSWORD>secret</PASSWORD>"
				+ "<COMPANY>ACME</COMPANY><DOMAIN>CORP</DOMAIN></CynodexQRAuthentication>"
				+ "<CynodexQRAuthentication><URL>https://beta.test</URL><USER>MARY</USER><COMPANY>BETA</COMPANY></CynodexQRAuthentication>"
				+ "</Root>")), parser);
		List<CynodexQRAuthentication> codes = parser.getList();
		assertEquals(2, codes.size());
		assertEquals(Arrays.asList("https://acme.test", "JOHN", "secret", "ACME", "CORP"), fields(codes.get(0)));
		// Fields absent from the XML come back as null, not as empty strings.
		assertEquals(Arrays.asList("https://beta.test", "MARY", null, "BETA", null), fields(codes.get(1)));
	}

	private static List<String> fields(CynodexQRAuthentication code) {
		// The order matches the expected lists: URL, user, password, company, domain.
		return Arrays.asList(code.getURL(), code.getUserId(), code.getPassword(), code.getCompany(), code.getDomain());
	}
}
