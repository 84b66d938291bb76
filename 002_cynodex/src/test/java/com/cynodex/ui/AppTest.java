package com.cynodex.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.login.LoginParameters;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.in.DataRetrieverService;
import com.cynodex.sync.out.DataSender;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.server.PlatformServer;
import com.cynodex.utils.FrameworkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/** The app as the launcher starts it, with a platform server replacement on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected PlatformServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take a free port, so the address must be read from the server
		// through url() and never assumed.
		server = new PlatformServer(0);
		server.addUser("ACME", "JOHN", "secret", "John", "Doe", "john@acme.test");
		// The server gets the same metadata.xml as the app's assets, so both sides use the same
		// structures.
		server.deployApplication(FrameworkHelper.getString(RuntimeEnvironment.getApplication().getAssets().open("metadata.xml")));
	}

	/** Shuts the framework down and waits for its threads to end, so that none works on in the next test. */
	@After
	public void stop() throws Exception {
		FrameworkHelper.shutdown();
		// Login mode and device id are static, so they are reset here or they would carry into the
		// next test.
		LoginParameters.setLoginMode(null);
		LoginParameters.setDeviceId(null);
		server.stop();
		shutdownAgain();
	}

	/**
	 * Once the framework's threads have ended, shuts it down again: a thread that ended late may have made a manager
	 * anew. That shutdown starts an inbox handler anew to stop it, and the handler may make a sender after the sender
	 * was stopped, which would keep the missing network receiver into the next login: it is dropped.
	 */
	protected static void shutdownAgain() throws Exception {
		idleUntil(() -> syncThreads().isEmpty());
		FrameworkHelper.shutdown();
		idleUntil(() -> syncThreads().isEmpty());
		ReflectionHelpers.setStaticField(DataSender.class, "dataSender", null);
	}

	/** The live threads of the framework's senders and receivers. */
	protected static List<Thread> syncThreads() {
		// Threads are matched by the names of their classes. A thread class outside this list is
		// not waited for.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName()
				.matches(".*\\$(DataSender|DataRetriever|InboxHandler|AttachmentDownload|AttachmentSender)Thread")).collect(Collectors.toList());
	}

	/** Starts the launcher and returns the screen that the framework opened. */
	protected static Intent start() {
		Robolectric.buildActivity(StartActivity.class).setup();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The deadline is 20 seconds. After that the assertion fails the test instead of letting
		// it hang.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The pause gives the background threads time to run before the condition is checked
			// again.
			Thread.sleep(20);
		}
	}

	/** Polls the inbox, as the app's receive does, until the condition holds. */
	protected static void receiveUntil(Callable<Boolean> done) throws Exception {
		idleUntil(() -> {
			if (done.call()) {
				return true;
			}
			SyncEngine.getInstance().receiveData();
			return false;
		});
	}

	/**
	 * Takes the next started screen off the queue and returns its class name, or null if no screen
	 * was started.
	 */
	protected static String nextStarted() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** The server replacement of this test, or one started by hand (README). */
	protected String url() {
		// The property platform.url, when set, takes the place of this test's server.
		return System.getProperty("platform.url", server.getUrl());
	}

	/**
	 * Registers the test's listener in place of the app's, once the framework's threads are idle. The data retriever
	 * keeps the listener it first told (the app's, after the login), so its instance is dropped too.
	 */
	protected static void listen(NotificationListener listener) throws Exception {
		idleUntil(() -> syncThreads().isEmpty());
		SyncEngine.getInstance().registerNotificationListener(listener);
		DataRetrieverService.getInstance().stop();
	}

	/** Types the fields of the first-login screen and presses login. */
	protected LoginActivity firstLogin(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start()).setup().get();
		((EditText) login.findViewById(R.id.urlEditText)).setText(url());
		((EditText) login.findViewById(R.id.companyEditText)).setText("acme");
		((EditText) login.findViewById(R.id.usernameEditText)).setText(user);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	/** Logs in as JOHN through the login screen and waits until Home was opened, the app sent its push token and the framework is idle. */
	protected void loggedIn() throws Exception {
		final LoginActivity login = firstLogin("john", "secret");
		idleUntil(() -> login.isFinishing());
		// Takes Home off the queue, so later calls to nextStarted() see only screens started after
		// the login.
		nextStarted();
		// The token being equal shows the push token has reached the settings. The empty thread
		// list shows no send or receive is still running.
		idleUntil(() -> FirebaseInstanceId.getInstance().getToken().equals(FrameworkSettingsManager.getInstance().getPushToken()) && syncThreads().isEmpty());
	}
}
