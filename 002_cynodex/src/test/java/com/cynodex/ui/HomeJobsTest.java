/*
 * Drives Home and the screens it opens through Robolectric after logging in against the test
 * server, reading and clicking private views by reflection. A screen opened by a click is rebuilt
 * from the next started intent found by started(), so each step checks both the launch and the
 * screen itself. Idling the main looper runs posted UI work, and later() covers Home's delayed
 * refresh; dialogs are read through ShadowDialog. The tests cover connection status, console
 * counts, info messages and backend credentials.
 */
package com.cynodex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.core.SystemCredentialManager;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.login.AuthenticationService;
import com.cynodex.sync.out.Outbox;
import com.cynodex.ui.controller.InfoMessageHelper;
import com.cynodex.ui.resources.MessageHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class HomeJobsTest extends AppTest {

	/** The menu ids of InfoMessagesActivity (delete all) and SystemCredential (save). */
	private static final int DELETE_ALL_MENU_ID = 200;
	private static final int SAVE_MENU_ID = Menu.FIRST + 99;

	@Test
	public void homeShowsTheAccountTheConsoleTheConnectionAndItsScreens() throws Exception {
		final Home home = home();
		// home() waited only for some status text; with the server running it reads Connected.
		assertEquals("Connected", text(home, "statusIndicatorTextView"));
		click(home, "messagesTitleLayout");
		click(home, "othersHeaderLayout");
		assertEquals(View.VISIBLE, ((View) field(home, "messageBodyLayout")).getVisibility());
		assertEquals(View.VISIBLE, ((View) field(home, "othersBodyLayout")).getVisibility());
		List<String> texts = texts(home);
		assertTrue(texts.contains("John Doe (JOHN)"));
		assertTrue(texts.contains(url()));
		// The console counts are filled on the delayed pass, so later() runs before they are read.
		later();
		assertEquals("Outbox: 0", text(home, "dataOutBoxTextView"));
		assertEquals("Sent: 0", text(home, "dataSentItemTextView"));
		assertEquals("Inbox: 0", text(home, "dataInboxTextView"));
		assertEquals("Inbox: 0", text(home, "attachmentInboxTextView"));
		assertEquals("Outbox: 0", text(home, "attachmentOutBoxTextView"));

		// The push request goes to the outbox; getOutObjects returning null shows it was sent, and
		// no info message was stored.
		click(home, "sendNotificationIcon");
		assertEquals("Push notification requested", ShadowToast.getTextOfLatestToast());
		idleUntil(() -> Outbox.getInstance().getOutObjects() == null);
		assertEquals(0, InfoMessageHelper.countAllInfoMessages());

		// The progress bar shows at once and then reads 0/0 when nothing is pending; it hides only
		// after the delayed pass.
		click(home, "pendingMessageLayout");
		final View progress = field(home, "messageProgressBar");
		assertEquals(View.VISIBLE, progress.getVisibility());
		idleUntil(() -> "0/0".equals(text(home, "progressTextView")));
		later();
		assertEquals(View.GONE, progress.getVisibility());

		click(home, "connectionTimeoutLayout");
		AppCompatSpinner timeout = field(home, "connectionTimeoutSpinner");
		assertEquals(View.VISIBLE, timeout.getVisibility());
		// The third spinner entry sets a 180 connection timeout in user settings, once the looper
		// runs the selection.
		timeout.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(180, UserSettingsManager.getInstance().getConnectionTimeout());
		// Tapping the status retests the connection, which again reads Connected.
		click(home, "statusIndicatorTextView");
		idleUntil(() -> "Connected".equals(text(home, "statusIndicatorTextView")));

		click(home, "statusCardView");
		final ApplicationStatusTabPage status = Robolectric.buildActivity(ApplicationStatusTabPage.class, started()).setup().get();
		idleUntil(() -> "Connected".equals(text(status, "statusValue")));
		texts = texts(status);
		FrameworkSettingsManager settings = FrameworkSettingsManager.getInstance();
		// The status screen lists the user, server URL, activation, server and front-end user ids,
		// the ACME system and HTTP.
		for (String shown : new String[] { "JOHN", url(), settings.getActId(), settings.getServerId(), settings.getFrontEndUserId(), "ACME", "HTTP" }) {
			assertTrue(shown, texts.contains(shown));
		}

		click(home, "aboutUsCardView");
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, started()).setup().get();
		texts = texts(about);
		assertTrue(texts.toString(), texts.contains("Version: 1.0.0\nBuild No: 1\nSVN: Cynodex framework 1.0.0 build 1"));
		assertTrue(texts.toString(), texts.contains("Version: 1.0\nBuild No: \nData Model: 1.0"));
	}

	@Test
	public void withTheServerStoppedHomeIsDisconnectedAndKeepsItsRequests() throws Exception {
		loggedIn();
		// The server stops before Home is built, so its first connection test shows Disconnected.
		server.stop();
		final Home home = Robolectric.buildActivity(Home.class).setup().get();
		idleUntil(() -> "Disconnected".equals(text(home, "statusIndicatorTextView")));

		// The failed push request leaves one error info message; the two confirmed initial-data
		// requests stay queued, so the outbox shows 2.
		click(home, "sendNotificationIcon");
		idleUntil(() -> InfoMessageHelper.countErrorInfoMessages() == 1);
		for (int i = 0; i < 2; i++) {
			click(home, "initialDataLayout");
			confirm();
		}
		click(home, "consoleHeaderLayout");
		later();
		assertEquals("Outbox: 2", text(home, "dataOutBoxTextView"));
		assertEquals("Errors : 1", text(home, "errorTextView"));

		click(home, "pendingMessageLayout");
		idleUntil(() -> "0/0".equals(text(home, "progressTextView")));
		later();
		assertEquals(View.GONE, ((View) field(home, "messageProgressBar")).getVisibility());

		click(home, "statusCardView");
		final ApplicationStatusTabPage status = Robolectric.buildActivity(ApplicationStatusTabPage.class, started()).setup().get();
		idleUntil(() -> "Disconnected".equals(text(status, "statusValue")));
	}

	@Test
	public void infoMessagesOfFailedRequestsAreListedShownAndDeleted() throws Exception {
		final Home home = home();
		click(home, "infoLayout");
		shadowOf(Looper.getMainLooper()).idle();
		// With no info messages yet, the info row starts no screen.
		assertNull(nextStarted());

		com.cynodex.model.SystemCredential credential = SystemCredentialManager.getClientCredentials()[0];
		// Two failed backend logins with the stored credential each store an error info message,
		// so the console shows 2.
		for (String user : new String[] { "sam", "max" }) {
			credential.setUserId(user);
			credential.setPassword("wrong");
			AuthenticationService.authenticateBackendCredentials(credential);
		}
		click(home, "consoleHeaderLayout");
		later();
		assertEquals("Errors : 2", text(home, "errorTextView"));

		click(home, "infoLayout");
		final InfoMessagesActivity list = Robolectric.buildActivity(InfoMessagesActivity.class, started()).setup().get();
		final RecyclerView messages = field(list, "recyclerView");
		idleUntil(() -> messages.getChildCount() == 2);
		// The holder's messageText is read by reflection; the first message names system ACME.
		String first = ((TextView) ReflectionHelpers.getField(messages.findViewHolderForAdapterPosition(0), "messageText")).getText().toString();
		assertTrue(first, first.startsWith("Cannot log in to ACME as "));

		messages.getChildAt(0).performClick();
		InfoMessageDetailsActivity details = Robolectric.buildActivity(InfoMessageDetailsActivity.class, started()).setup().get();
		assertTrue(texts(details).contains(first));
		assertTrue(texts(details).contains("FAILURE"));
		details.onBackPressed();

		// A long press opens a list dialog whose first action deletes that message, leaving 1.
		messages.getChildAt(0).performLongClick();
		ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		actions.performItemClick(actions.getChildAt(0), 0, 0);
		assertEquals(1, InfoMessageHelper.countAllInfoMessages());

		// Delete-all asks for confirmation, then the list is empty and emptyInfo shows.
		shadowOf(list).clickMenuItem(DELETE_ALL_MENU_ID);
		confirm();
		assertEquals(0, InfoMessageHelper.countAllInfoMessages());
		assertEquals(View.VISIBLE, ((View) field(list, "emptyInfo")).getVisibility());
	}

	@Test
	public void backendCredentialsAreCheckedEditedSavedAndTested() throws Exception {
		// The test server accepts sam with s3cret for ACME.
		server.addBackendUser("ACME", "sam", "s3cret");
		Home home = home();
		click(home, "credentialsHeaderLayout");
		View body = field(home, "credentialsBodyLayout");
		assertEquals(View.VISIBLE, body.getVisibility());
		assertEquals(body, ((View) field(home, "credentialsLayout")).getParent());
		// The check passes with the app password secret and opens the first listed system.
		SystemCredential credential = openCredential(home, "secret");
		assertTrue(texts(credential).contains("Backend system of ACME"));
		((EditText) field(credential, "userIdEdit")).setText("sam");
		((EditText) field(credential, "passwordEdit")).setText("s3cret");
		// Saving shows SAVED, finishes the screen and stores the entered user and password in the
		// first client credential.
		shadowOf(credential).clickMenuItem(SAVE_MENU_ID);
		assertEquals(MessageHelper.getInstance().getValue("SAVED"), ShadowToast.getTextOfLatestToast());
		assertTrue(credential.isFinishing());
		com.cynodex.model.SystemCredential stored = SystemCredentialManager.getClientCredentials()[0];
		assertEquals("sam", stored.getUserId());
		assertEquals("s3cret", stored.getPassword());

		// Reopening the saved credential and testing logs in with those values.
		assertEquals("Logged in to ACME as sam", test(openCredential(home, "secret")));
	}

	@Test
	public void aWrongPasswordAtHomeIsRefusedAndAFailedTestIsShown() throws Exception {
		Home home = home();
		// opened with no system selected, the screen draws nothing and saves nothing
		Robolectric.buildActivity(SystemCredential.class).setup().saveInstanceState(new Bundle());
		// A wrong password shows INVALID_PASSWORD and starts no screen.
		checkPassword(home, "wrong");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextStarted());
		assertEquals(MessageHelper.getInstance().getValue("INVALID_PASSWORD"), message());

		SystemCredential credential = openCredential(home, "secret");
		((EditText) field(credential, "userIdEdit")).setText("sam");
		((EditText) field(credential, "passwordEdit")).setText("nope");
		// A failed test shows the login failure and stores one error info message.
		assertEquals("Cannot log in to ACME as sam", test(credential));
		assertEquals(1, InfoMessageHelper.countErrorInfoMessages());

		// a test still running when the screen is left shows its result on no screen
		ShadowDialog.reset();
		click(credential, "testButton");
		credential.onBackPressed();
		((Thread) field(credential, "testThread")).join();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Logs in, opens Home and waits for its connection test. */
	private Home home() throws Exception {
		loggedIn();
		final Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Nonempty status text shows the first connection test finished.
		idleUntil(() -> text(home, "statusIndicatorTextView").length() > 0);
		return home;
	}

	/** Home's system credentials row and its password check. */
	private static void checkPassword(Home home, String password) {
		click(home, "credentialsLayout");
		// The dialog is Home's, but passwordField belongs to Home, so it is read from Home, not
		// from the dialog.
		AlertDialog check = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) field(home, "passwordField")).setText(password);
		check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The password check, the list of systems and its first entry. */
	private static SystemCredential openCredential(Home home, String password) throws Exception {
		checkPassword(home, password);
		// Built from the intent the check started; its one row opens SystemCredential.
		SystemCredentials list = Robolectric.buildActivity(SystemCredentials.class, started()).setup().get();
		final RecyclerView systems = field(list, "recyclerView");
		idleUntil(() -> systems.getChildCount() == 1);
		systems.getChildAt(0).performClick();
		return Robolectric.buildActivity(SystemCredential.class, started()).setup().get();
	}

	/** Presses "test" and returns the message shown. */
	private static String test(SystemCredential credential) throws Exception {
		// Resetting first makes the wait see only the dialog this test shows.
		ShadowDialog.reset();
		click(credential, "testButton");
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		return message();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the confirmation posted before the caller checks its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static Intent started() throws Exception {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call yields the next
		// start; the array carries it out of the lambda.
		idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Lets a second pass on the main looper (Home refreshes its console and hides its progress after one). */
	private static void later() {
		// Moves the main looper clock ahead 1100 ms, running everything posted within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	private static void click(Activity screen, String view) {
		((View) field(screen, view)).performClick();
	}

	private static <T> T field(Object screen, String name) {
		// Reads a private field; the caller's expected type fixes T, so a wrong type fails only
		// where the value is used.
		return ReflectionHelpers.getField(screen, name);
	}

	private static String text(Activity screen, String view) {
		return ((TextView) field(screen, view)).getText().toString();
	}

	private static List<String> texts(Activity screen) {
		List<String> texts = new ArrayList<String>();
		collect(screen.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Buttons and EditTexts extend TextView, so their text is collected too, in depth-first
		// view order.
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
