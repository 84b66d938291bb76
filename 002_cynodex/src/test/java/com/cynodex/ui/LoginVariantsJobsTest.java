/*
 * Robolectric tests that drive the app's login screens against the platform server held in the
 * inherited `server` field. They cover password-less login links, SAML single sign-on,
 * registration with e-mail verification, password resets, several accounts, logout and data reset,
 * database version upgrades, the app-upgrade check, a self-signed server certificate and server
 * URL discovery. Each test builds activities, clicks their views, waits on the main looper with
 * idleUntil and reads the next started intent to follow control from screen to screen. Static
 * login state is put back after every test, and the helpers at the end wrap the recurring dialog,
 * account-row and intent steps.
 */
package com.cynodex.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.core.FrameworkVersion;
import com.cynodex.core.RuntimeEngine;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.login.AuthenticationResponse;
import com.cynodex.login.AuthenticationService;
import com.cynodex.login.CynodexAccount;
import com.cynodex.login.IAuthenticationResponse;
import com.cynodex.login.LoginParameters;
import com.cynodex.model.InfoMessage;
import com.cynodex.model.InitialURL;
import com.cynodex.server.PlatformServer;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.in.MD5Encryption;
import com.cynodex.sync.out.ServerErrors;
import com.cynodex.sync.ssl.ModifiedX509TrustManager;
import com.cynodex.ui.adapter.AccountsAdapter;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.AppUpgradeInfo;
import com.cynodex.utils.AppUpgradeManager;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.PathManager;
import com.cynodex.utils.TokenHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.Vector;

import javax.jmdns.JmDNS;
import javax.jmdns.NetworkTopologyDiscovery;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.NetworkTopologyDiscoveryImpl;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Login variants, password changes, accounts, reset, upgrade, certificates, URL discovery. */
public class LoginVariantsJobsTest extends AppTest {

	/** How the app hands a login link, put into TokenHelper, to the screen that waits for it. */
	private static final Intent LINK_DELIVERED = new Intent().putExtra("AUTHENTICATE", "true");

	/**
	 * Runs after every test. LoginParameters, TokenHelper, the trust manager and the error screen
	 * all keep static state across activities, so without this a test that switches to SAML2,
	 * leaves a token behind or accepts a certificate would change how the next test logs in.
	 */
	@After
	public void resetLoginParameters() {
		TokenHelper.setData(null);
		LoginParameters.setCurrentLoginType(LoginParameters.LOGIN_TYPE.CYNODEX_ID);
		LoginParameters.setJwtToken(null);
		LoginParameters.setMD5Password(null);
		LoginParameters.setCynodexIdCredentials(null, null);
		LoginParameters.setUrl(null);
		LoginParameters.setEmail(null);
		LoginParameters.setSSLCert(null);
		// The trust manager's acceptance flag is static and is written back to false by
		// reflection, so the next TLS test is asked about its certificate again.
		ReflectionHelpers.setStaticField(ModifiedX509TrustManager.class, "isAccepted", false);
		// The error screen keeps a static reference to its running instance; clearing it stops a
		// finished screen of one test from being found by the next.
		ServerErrorMessageActivity.activity = null;
		// enableMultiAccount turns this flag on for the accounts test; it is written back to false
		// by reflection because the code here calls no method that turns it off.
		ReflectionHelpers.setStaticField(LoginParameters.class, "isMultiAccEnabled", false);
	}

	// ---- Password-less login and single sign-on ----

	@Test
	public void loginLinkFromTheMailLogsInWithItsOneTimeToken() throws Exception {
		// The two front-end ids PHONE1 and PHONE2 make the app ask which one to use after the
		// token is accepted.
		server.addUser("ACME", "MARY", "pw", "Mary", "Major", "mary@acme.test", "PHONE1", "PHONE2");
		ActivityController<WaitingForTokenActivity> waiting = sendLoginLink("mary");
		// The waiting screen counts down 5 * 60 * 1000 = 300000 ms, five minutes, for the link to
		// arrive.
		assertTrue(shadowOf(waiting.get().countDownTimer).hasStarted());
		assertEquals(5 * 60 * 1000, shadowOf(waiting.get().countDownTimer).getMillisInFuture());

		// server.mailTo returns the link the server mailed to that address, which the user then
		// opens.
		openLink(waiting, server.mailTo("mary@acme.test"));
		// the token holds while the user picks one of her two frontend ids
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// The id chooser is an AlertDialog list; clicking position 1 picks the second id, PHONE2,
		// which the front-end id assertion below expects.
		ListView ids = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		ids.performItemClick(ids.getChildAt(1), 1, 1);
		idleUntil(() -> waiting.get().isFinishing());
		assertEquals(Home.class.getName(), nextStarted());
		assertEquals("MARY", UserSettingsManager.getInstance().getCynodexUserId());
		assertEquals("PHONE2", FrameworkSettingsManager.getInstance().getFrontEndUserId());
		// The stored MD5 key equals the one made from MARY's server password "pw", so the token
		// login also leaves the device with her password.
		assertEquals(MD5Encryption.generateKey("pw"), UserSettingsManager.getInstance().getMD5Password());
	}

	@Test
	public void loginLinkOnTheLocalLoginScreenGivesTheDeviceItsPasswordAgain() throws Exception {
		// JOHN logs in and the framework is shut down, so the start now opens the local login
		// screen of a device that already has an account.
		loggedIn();
		FrameworkHelper.shutdown();
		final LoginLocalActivity local = Robolectric.buildActivity(LoginLocalActivity.class, start()).setup().get();
		local.findViewById(R.id.sendLinkToLogin).performClick();
		idleUntil(() -> local.isFinishing());
		// started() passes over any other screens opened before the waiting screen, for instance
		// by the sync threads of the earlier login.
		ActivityController<WaitingForTokenActivity> waiting = Robolectric.buildActivity(WaitingForTokenActivity.class, started(WaitingForTokenActivity.class)).setup();
		openLink(waiting, server.mailTo("john@acme.test"));
		idleUntil(() -> waiting.get().isFinishing());
		assertEquals(Home.class.getName(), nextStarted());
		// the posts that follow are signed with it
		assertEquals(MD5Encryption.generateKey("secret"), UserSettingsManager.getInstance().getMD5Password());
	}

	@Test
	public void theCountdownsEndReturnsToTheLoginScreen() throws Exception {
		ActivityController<WaitingForTokenActivity> waiting = sendLoginLink("john");
		// A link is already in TokenHelper, yet the timer ending still returns to the first-login
		// screen and throws the link away, as the last assertion checks.
		TokenHelper.setData(server.mailTo("john@acme.test"));
		shadowOf(waiting.get().countDownTimer).invokeFinish();
		assertTrue(waiting.get().isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted());
		assertFalse(TokenHelper.isTokenInfoAvailable());
	}

	@Test
	public void anExpiredOrMissingLoginTokenIsRefused() throws Exception {
		// With a negative lifetime the server refuses the mailed token, and the app reports
		// "Invalid credentials" without starting the framework.
		server.setTokenLifetime(-1);
		// The login link may be asked for with the e-mail address in the user field instead of the
		// user id.
		ActivityController<WaitingForTokenActivity> waiting = sendLoginLink("john@acme.test");
		TokenHelper.setData(server.mailTo("john@acme.test"));
		assertEquals("Invalid credentials", refusedLink(waiting));
		assertFalse(RuntimeEngine.isFrameworkInitialized());

		// A second waiting screen gets the delivery intent while TokenHelper is empty (refusedLink
		// has cleared it), and it answers with the TOKEN_EXPIRED toast.
		waiting = Robolectric.buildActivity(WaitingForTokenActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		waiting.newIntent(LINK_DELIVERED);
		assertEquals(MessageHelper.getInstance().getValue("TOKEN_EXPIRED"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void singleSignOnTakesTheTokenFromTheRedirectAndLogsIn() throws Exception {
		// With the SAML2 login type the first-login screen offers the SSO button.
		LoginParameters.setCurrentLoginType(LoginParameters.LOGIN_TYPE.SAML2);
		final LoginActivity login = loginScreen(start(), "", "");
		login.findViewById(R.id.ssoLogin).performClick();

		// The SSO screen is started for a result; Robolectric does not hand that result back by
		// itself, so receiveResult does it further down.
		ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
		SSOLoginActivity sso = Robolectric.buildActivity(SSOLoginActivity.class, request.intent).setup().get();
		WebView page = sso.findViewById(R.id.web_view);
		String address = shadowOf(page).getLastLoadedUrl();
		// The address carries the company in upper case although "acme" was typed, plus the app
		// name and the device type.
		assertEquals(url() + "/sso/saml/dologin?company=ACME&application=" + LoginParameters.getAppName() + "&device=android", address);
		// A wrong password gets 401; the right one gets a redirect whose Location the web view
		// client intercepts (returns true), which finishes the SSO screen with the token.
		assertEquals(401, signIn(address, "john", "wrong").getResponseCode());
		String redirect = signIn(address, "john", "secret").getHeaderField("Location");
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
		assertTrue(sso.isFinishing());

		// Passes the SSO screen's result code and intent back to the login screen, which then logs
		// in with the token.
		shadowOf(login).receiveResult(request.intent, shadowOf(sso).getResultCode(), shadowOf(sso).getResultIntent());
		idleUntil(() -> login.isFinishing());
		assertEquals(Home.class.getName(), nextStarted());
		assertEquals("JOHN", UserSettingsManager.getInstance().getCynodexUserId());
		assertEquals(LoginParameters.LOGIN_TYPE.SAML2, UserSettingsManager.getInstance().getLoginType());
	}

	// ---- Register ----

	@Test
	public void registerCreatesTheUserAndActivatesOnceTheEmailIsVerified() throws Exception {
		// register reads its input from LoginParameters; the first attempt uses JOHN, who already
		// exists on the server, so it is refused straight away.
		start();
		LoginParameters.setUrl(url());
		LoginParameters.setCompany("ACME");
		LoginParameters.setFirstName("Mary");
		LoginParameters.setLastName("Major");
		LoginParameters.setEmail("mary@acme.test");
		LoginParameters.setCynodexIdCredentials("JOHN", "pw");
		// This refusal returns at once, so the call runs on the test thread.
		IAuthenticationResponse taken = AuthenticationService.register(RuntimeEnvironment.getApplication());
		assertEquals("User JOHN already exists", ((AuthenticationResponse) taken).getMessage());

		LoginParameters.setCynodexIdCredentials("MARY", "pw");
		final IAuthenticationResponse[] response = new IAuthenticationResponse[1];
		// This registration blocks until the e-mail address is verified, so it runs on its own
		// thread; the one-element array carries its response out of the lambda.
		final Thread register = new Thread(() -> response[0] = AuthenticationService.register(RuntimeEnvironment.getApplication()));
		register.start();
		// Once the thread sleeps between acknowledgements it has opened the waiting screen, whose
		// intent and progress dialog are checked next.
		idleUntil(() -> waitsBetweenAcknowledgements(register));
		ActivityController<ServerErrorMessageActivity> waiting = Robolectric.buildActivity(ServerErrorMessageActivity.class, nextIntent()).setup();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(MessageHelper.getInstance().getValue("EMAIL_NOT_VERIFIED"), shadowOf(dialog).getMessage().toString());
		assertFalse(RuntimeEngine.isFrameworkInitialized());

		// Verifying the address alone is not enough: the first interrupt cuts the current sleep
		// short so the next acknowledgement sees the verified address.
		server.verifyEmail("mary@acme.test");
		register.interrupt();
		// Waits until the waiting-for-verification flag has cleared and the thread is sleeping
		// again, then interrupts that sleep too and waits for the thread to end.
		idleUntil(() -> !ServerErrors.isWaitingEmailVerification() && waitsBetweenAcknowledgements(register));
		register.interrupt();
		idleUntil(() -> !register.isAlive());
		assertEquals(IAuthenticationResponse.RESPONSE_STATUS.SUCCESS, response[0].getResponseStatus());
		assertTrue(waiting.get().isFinishing());
		assertEquals("MARY", UserSettingsManager.getInstance().getCynodexUserId());
		assertEquals("Mary", UserSettingsManager.getInstance().getFirstName());
		assertTrue(RuntimeEngine.isFrameworkInitialized());
	}

	// ---- Forgot, reset and changed passwords ----

	@Test
	public void aForgottenPasswordIsResetByMailedTokenAndTheNextRequestAsksForIt() throws Exception {
		// Menu item 4 of the local login screen leads to the dialog that the reset token was
		// mailed, as its asserted message shows.
		loggedIn();
		FrameworkHelper.shutdown();
		final LoginLocalActivity local = Robolectric.buildActivity(LoginLocalActivity.class, start()).setup().get();
		assertEquals("A token to reset the password was sent to john@acme.test",
				dialogAfter(() -> local.onContextItemSelected(new RoboMenuItem(4))));
		((EditText) local.findViewById(R.id.usernameEditText)).setText("wrong");
		((EditText) local.findViewById(R.id.passwordEditText)).setText("secret2");
		assertEquals("Invalid token", dialogAfter(() -> local.findViewById(R.id.login).performClick()));
		((EditText) local.findViewById(R.id.usernameEditText)).setText(server.mailTo("john@acme.test").toLowerCase());
		assertEquals("The password was changed", dialogAfter(() -> local.findViewById(R.id.login).performClick()));

		// the device keeps its password until a request is refused with "password changed" (4)
		FrameworkHelper.shutdown();
		// The device still has the old password "secret", and the local login accepts it.
		LoginLocalActivity relogin = Robolectric.buildActivity(LoginLocalActivity.class, start()).setup().get();
		((EditText) relogin.findViewById(R.id.passwordEditText)).setText("secret");
		relogin.findViewById(R.id.login).performClick();
		started(Home.class);
		// The upgrade check is a request signed with the old password; the server refuses it, and
		// that opens the error screen that started() finds.
		AppUpgradeManager.checkForAppUpgrade();
		final Intent refused = started(ServerErrorMessageActivity.class);
		final ServerErrorMessageActivity[] error = new ServerErrorMessageActivity[1];
		assertEquals(MessageHelper.getInstance().getValue("UNI_ERROR_PASSWORD_RESET"),
				dialogAfter(() -> error[0] = Robolectric.buildActivity(ServerErrorMessageActivity.class, refused).setup().get()));
		// On the error screen the old password is refused again, while the new one closes the
		// screen (null) and is stored.
		assertEquals("Invalid credentials", newPassword(error[0], "secret"));
		assertNull(newPassword(error[0], "secret2"));
		assertEquals("secret2", UserSettingsManager.getInstance().getCynodexPassword());
		started(Home.class);
	}

	@Test
	public void homesResetPasswordDialogStoresThePasswordTheServerAccepts() throws Exception {
		// The password is changed on the server behind the device's back, so only the second
		// password typed into Home's dialog matches.
		loggedIn();
		server.setPassword("ACME", "JOHN", "secret2");
		Home home = home();
		assertEquals("Invalid credentials", newPassword(home, "secret"));
		// A refused password leaves the stored one as it was.
		assertEquals("secret", UserSettingsManager.getInstance().getCynodexPassword());
		assertEquals(MessageHelper.getInstance().getValue("AUTHENTICATION_SUCCESSFUL"), newPassword(home, "secret2"));
		assertEquals("secret2", UserSettingsManager.getInstance().getCynodexPassword());
	}

	// ---- Several accounts ----

	@Test
	public void accountsAreAddedListedSwitchedAndDeleted() throws Exception {
		// Multi-account has to be enabled before the accounts screen offers to add an account.
		LoginParameters.enableMultiAccount();
		server.addUser("ACME", "MARY", "pw", "Mary", "Major", "mary@acme.test");
		loggedIn();
		AccountsActivity accounts = accountsFromHome();
		// Menu item 101 of the accounts screen opens a first-login screen for another account,
		// which nextIntent picks up.
		shadowOf(accounts).clickMenuItem(101);
		final LoginActivity add = loginScreen(nextIntent(), "mary", "pw");
		add.findViewById(R.id.login).performClick();
		idleUntil(() -> add.isFinishing());
		assertEquals(Home.class.getName(), nextStarted());
		assertEquals("MARY", UserSettingsManager.getInstance().getCynodexUserId());

		// the next start lets the user choose; choosing JOHN logs into JOHN's data
		FrameworkHelper.shutdown();
		accounts = Robolectric.buildActivity(AccountsActivity.class, start()).setup().get();
		// One row for each account folder, JOHN's and MARY's.
		assertEquals(2, accountRows(accounts).getAdapter().getItemCount());
		// Clicking the text of JOHN's row opens the local login screen with JOHN already in the
		// username field.
		accountRow(accounts, "JOHN").textLayout.performClick();
		LoginLocalActivity local = Robolectric.buildActivity(LoginLocalActivity.class, nextIntent()).setup().get();
		assertEquals("JOHN", ((EditText) local.findViewById(R.id.usernameEditText)).getText().toString());
		((EditText) local.findViewById(R.id.passwordEditText)).setText("secret");
		local.findViewById(R.id.login).performClick();
		assertEquals(Home.class.getName(), nextStarted());
		assertEquals("JOHN", UserSettingsManager.getInstance().getCynodexUserId());

		// MARY's account, not the active one, is deleted with its folder
		final AccountsActivity list = accountsFromHome();
		final AccountsAdapter.ViewHolder maryRow = accountRow(list, "MARY");
		// Clicking the image of MARY's row asks for confirmation; dialogAfter confirms it, and
		// MARY's folder and row go away.
		assertEquals("Are you sure want to delete Account: ACME/MARY", dialogAfter(() -> maryRow.selectedAccountImageView.performClick()));
		assertEquals(1, accountCount());
		assertEquals(1, accountRows(list).getAdapter().getItemCount());
		// her row, reused for the active account, offers no delete
		((AccountsAdapter) accountRows(list).getAdapter()).onBindViewHolder(maryRow, 0);
		assertEquals("JOHN", maryRow.username.getText().toString());
		assertFalse(maryRow.selectedAccountImageView.hasOnClickListeners());
	}

	// ---- Log out, clear data, reset ----

	@Test
	public void logoutKeepsTheDataThatClearDataOnTheLocalLoginScreenDeletes() throws Exception {
		loggedIn();
		// Logout stops the framework and clears the login state, yet the start still opens the
		// local login screen, so the account's data stays.
		AuthenticationService.logout();
		assertFalse(RuntimeEngine.isFrameworkInitialized());
		assertFalse(AuthenticationService.isLoginSuccessful());
		final LoginLocalActivity local = Robolectric.buildActivity(LoginLocalActivity.class, start()).setup().get();
		// Menu item 5 asks CONFIRMATION_RESET; confirming finishes the screen, returns to the
		// first login and removes every account folder.
		assertEquals(MessageHelper.getInstance().getValue("CONFIRMATION_RESET"),
				dialogAfter(() -> local.onContextItemSelected(new RoboMenuItem(5))));
		assertTrue(local.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted());
		assertEquals(0, accountCount());
	}

	@Test
	public void clearDataOnHomeWarnsOfUnsentMessagesThenResetsToTheFirstLogin() throws Exception {
		loggedIn();
		// With the server stopped, the queued test message cannot be sent and stays in the outbox,
		// which leads to the warning.
		server.stop();
		SyncEngine.getInstance().queuePushNotificationTestMessage();
		Home home = home();
		// Clears the dialog record so shownDialog sees only the dialogs that the click opens.
		ShadowDialog.reset();
		ReflectionHelpers.<View>getField(home, "clearDataLayout").performClick();
		AlertDialog warning = shownDialog();
		assertEquals(MessageHelper.getInstance().getValue("INFO_APPLICATION_RESET_ERROR"),
				((TextView) warning.findViewById(android.R.id.message)).getText().toString());
		// The negative button of the warning goes on to the reset confirmation, which is asserted
		// next.
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MessageHelper.getInstance().getValue("CONFIRMATION_RESET"), confirm(shownDialog()));
		assertTrue(home.isFinishing());
		assertFalse(RuntimeEngine.isFrameworkInitialized());
		assertEquals(0, accountCount());
		// After the reset the start points to the first-login screen.
		assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());
	}

	@Test
	public void aServerErrorThatResetsTheAppDeletesItsData() throws Exception {
		loggedIn();
		// With JOHN removed on the server, the next request (the upgrade check) is refused and
		// opens the error screen that resets the app.
		server.removeUser("ACME", "JOHN");
		AppUpgradeManager.checkForAppUpgrade();
		final Intent reset = nextIntent();
		final ServerErrorMessageActivity[] error = new ServerErrorMessageActivity[1];
		// The message is prefixed with the user id and the front-end id, here "JOHN,
		// JOHN_ANDROID_PHONE".
		assertEquals("JOHN, JOHN_ANDROID_PHONE: " + MessageHelper.getInstance().getValue("UNI_ERROR_USER_NOT_FOUND"),
				dialogAfter(() -> error[0] = Robolectric.buildActivity(ServerErrorMessageActivity.class, reset).setup().get()));
		assertTrue(error[0].isFinishing());
		assertFalse(RuntimeEngine.isFrameworkInitialized());
		assertEquals(0, accountCount());
		assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());
	}

	// ---- Version upgrade and the app-upgrade check ----

	@Test
	public void aNewFrameworkOrApplicationVersionUpgradesTheDatabasesAndKeepsTheirData() throws Exception {
		loggedIn();
		// Puts one row into the application database and one InfoMessage into the framework
		// database, so the upgrade can be shown to keep both.
		StartActivity.TASK_HEADER task = new StartActivity.TASK_HEADER();
		task.setField("TASK_NO", "T1");
		ApplicationManager.getInstance().getDataManager().insert(task);
		InfoMessage details = new InfoMessage();
		details.setMessage("Kept");
		// The blob holds a newline and the byte 0xFF, which must come back unchanged after the
		// upgrade.
		details.setMessageBlob(new byte[] {1, '\n', (byte) 0xFF});
		FrameworkManager.getInstance().getDataManager().insert(details);
		// the databases were made by an older framework
		FrameworkManager.getInstance().getDataManager().execute("UPDATE APPLICATION_META SET FW_VERSION = '0.9'");
		// The start after the shutdown sees the old framework version and opens the version
		// upgrade screen, which upgradeAndRestart checks.
		FrameworkHelper.shutdown();
		upgradeAndRestart(start());
		assertEquals(FrameworkVersion.getFrameworkVersion(), ApplicationManager.getInstance().getApplicationMeta().getFrameworkVersion());
		assertEquals(1, ApplicationManager.getInstance().getDataManager().count("TASK_HEADER", null));
		assertEquals("JOHN", UserSettingsManager.getInstance().getCynodexUserId());
		assertArrayEquals(new byte[] {1, '\n', (byte) 0xFF}, ((InfoMessage) FrameworkManager.getInstance().getDataManager()
				.get(InfoMessage.TABLE_NAME, "MESSAGE = 'Kept'", InfoMessage.class)[0]).getMessageBlob());

		// the app starts with the metadata of its new version
		FrameworkHelper.shutdown();
		// A plain text replace raises the application version in the metadata from 1.0 to 2.0; the
		// login after it leads to the upgrade screen again.
		LoginParameters.setMetaDataXml(LoginParameters.getMetaDataXml().replace("description=\"Tasks\" version=\"1.0\"",
				"description=\"Tasks\" version=\"2.0\""));
		AuthenticationService.login(LoginParameters.getContext());
		upgradeAndRestart(nextIntent());
		assertEquals("2.0", ApplicationManager.getInstance().getApplicationMeta().getVersion());
		assertEquals(1, ApplicationManager.getInstance().getDataManager().count("TASK_HEADER", null));
	}

	@Test
	public void theAppUpgradeCheckReportsTheNewestVersionTheServerOffers() throws Exception {
		loggedIn();
		// With no upgrade set on the server, the newest version offered equals the installed 1.0.
		AppUpgradeInfo upgrade = AppUpgradeManager.checkForAppUpgrade();
		assertEquals("1.0", upgrade.getCurrentVersion());
		assertEquals("1.0", upgrade.getNewVersion());

		server.setAppUpgrade("2.0", "https://apps.acme.test/tasks-2.0.apk");
		upgrade = AppUpgradeManager.checkForAppUpgrade();
		assertEquals("2.0", upgrade.getNewVersion());
		assertEquals("https://apps.acme.test/tasks-2.0.apk", upgrade.getDownloadURL());

		// When the server cannot be reached, the check returns no new version and carries the
		// exception text as its error message.
		server.stop();
		upgrade = AppUpgradeManager.checkForAppUpgrade();
		assertNull(upgrade.getNewVersion());
		assertTrue(upgrade.getErrorMessage().startsWith("Exception caught while executing http post"));
	}

	// ---- Self-signed server certificate, server URL discovery ----

	@Test
	public void aSelfSignedCertificateIsTrustedOnceTheUserAcceptsIt() throws Exception {
		server.stop();
		// Replaces the shared server with one that serves TLS with a new self-signed certificate;
		// JOHN has to be added again on this new instance.
		server = new PlatformServer("127.0.0.1", 0, selfSignedTls());
		server.addUser("ACME", "JOHN", "secret", "John", "Doe", "john@acme.test");
		final LoginActivity login = firstLogin("john", "secret");
		// the login is refused and the certificate is shown for the user to trust it
		ReflectionHelpers.<Thread>getField(login, "thread").join(20000);
		shadowOf(Looper.getMainLooper()).idle();
		// Two dialogs are shown: the certificate first and the refusal above it, so the refusal is
		// confirmed before the certificate is accepted.
		AlertDialog refused = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
		assertEquals("Certificate not trusted. Please contact your administrator!", confirm(refused));
		AlertDialog certificate = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertTrue(((TextView) certificate.findViewById(android.R.id.message)).getText().toString().startsWith("Issued to: 127.0.0.1\n"));
		confirm(certificate);
		// Accepting stores the certificate in PEM form in the SSL_CERTIFICATE shared preferences.
		String accepted = RuntimeEnvironment.getApplication().getSharedPreferences("SSL_CERTIFICATE", 0).getString("SSL_CERTIFICATE", null);
		assertTrue(accepted.startsWith("-----BEGIN CERTIFICATE-----"));

		login.findViewById(R.id.login).performClick();
		idleUntil(() -> login.isFinishing());
		assertEquals(Home.class.getName(), nextStarted());

		// after a restart the stored certificate is trusted without asking
		FrameworkHelper.shutdown();
		// The certificate is cleared from memory so the assertion shows the local login screen
		// loading it back from the preferences.
		LoginParameters.setSSLCert(null);
		LoginLocalActivity local = Robolectric.buildActivity(LoginLocalActivity.class, start()).setup().get();
		assertEquals(accepted, LoginParameters.getSSLCert());
		((EditText) local.findViewById(R.id.passwordEditText)).setText("secret");
		local.findViewById(R.id.login).performClick();
		// Home's status reads "Connected" once the sync reaches the TLS server with the stored
		// certificate; it waits until any text is set.
		final TextView status = ReflectionHelpers.getField(home(), "statusIndicatorTextView");
		idleUntil(() -> status.length() > 0);
		assertEquals("Connected", status.getText().toString());
	}

	@Test
	public void theLoginScreenOffersTheListedServersAndFindsOthersOnTheLocalNetwork() throws Exception {
		// Two preset server URLs, which the picker dialog offers.
		Vector<InitialURL> listed = new Vector<InitialURL>();
		listed.add(new InitialURL("https://ump.acme.test/UMP", "ACME", true));
		listed.add(new InitialURL("https://test.acme.test/UMP", "ACME test", false));
		LoginParameters.setInitialURLs(listed);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start()).setup().get();
		EditText urlField = login.findViewById(R.id.urlEditText);
		// Clears the dialog record so shownDialog returns the picker opened by the click.
		ShadowDialog.reset();
		login.findViewById(R.id.urlImageView).performClick();
		idleUntil(() -> shownDialog() != null);
		pickUrl(shownDialog(), "https://test.acme.test/UMP");
		assertEquals("https://test.acme.test/UMP", urlField.getText().toString());

		// the search finds the server announced as _ump._tcp.local. on this machine (mDNS on the loopback interface only)
		NetworkTopologyDiscovery.Factory.setClassDelegate(() -> new NetworkTopologyDiscoveryImpl() {
			@Override
			public InetAddress[] getInetAddresses() {
				return new InetAddress[] { InetAddress.getLoopbackAddress() };
			}
		});
		// try-with-resources closes the announcer when the block ends, which withdraws the
		// service.
		try (JmDNS announcer = JmDNS.create(InetAddress.getLoopbackAddress(), "platform-server")) {
			// The service is announced at the running server's port, with the port in its name and
			// an empty text record.
			announcer.registerService(ServiceInfo.create("_ump._tcp.local.", "Office server " + server.getPort(), server.getPort(), ""));
			login.findViewById(R.id.urlImageView).performClick();
			idleUntil(() -> shownDialog() != null);
			AlertDialog list = shownDialog();
			ShadowDialog.reset();
			// The positive button of the list starts the network search; the next dialog then
			// lists the announced server's url().
			list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idleUntil(() -> shownDialog() != null);
			pickUrl(shownDialog(), url());
			assertEquals(url(), urlField.getText().toString());
		} finally {
			// Puts back the default interface discovery and an empty URL list so later tests see
			// neither.
			NetworkTopologyDiscovery.Factory.setClassDelegate(null);
			LoginParameters.setInitialURLs(new Vector<InitialURL>());
		}
	}

	// ---- Helpers ----

	/** Picks the server URL in the list of the login screen's "Pick a server" dialog. */
	private static void pickUrl(AlertDialog dialog, String url) {
		// The list is the first child of the dialog's custom view.
		ListView urls = (ListView) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
		for (int i = 0; i < urls.getCount(); i++) {
			if (url.equals(((InitialURL) urls.getItemAtPosition(i)).getAddress())) {
				// The row view comes from the adapter rather than from laid-out children, and the
				// first row whose address matches is clicked.
				urls.performItemClick(urls.getAdapter().getView(i, null, urls), i, i);
				return;
			}
		}
		// Fails the test when no row has the address.
		throw new AssertionError(url + " not offered");
	}

	/** A TLS context with a new self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
	private static SSLContext selfSignedTls() throws Exception {
		// createTempFile makes an empty file; it is deleted so that keytool writes a new keystore
		// at that path instead of reading an empty file.
		File store = File.createTempFile("server", ".p12");
		store.delete();
		char[] password = "changeit".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).start();
		// Exit code 0 is required; error output is merged into standard output.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		// Once loaded, the keys live in memory and the file is no longer needed.
		store.delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and null randomness make the JDK use its defaults; the server only
		// needs its key to present.
		tls.init(keyManagers.getKeyManagers(), null, null);
		return tls;
	}

	/** Runs the version upgrade screen that the start opened (it upgrades by itself) until it restarts the app. */
	private static void upgradeAndRestart(Intent upgrade) throws Exception {
		// The start must have chosen the upgrade screen; after setup it upgrades by itself and
		// then starts StartActivity, which ends the wait.
		assertEquals(VersionUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
		Robolectric.buildActivity(VersionUpgradeActivity.class, upgrade).setup();
		idleUntil(() -> StartActivity.class.getName().equals(nextStarted()));
	}

	/** Opens Home and lets it count its queues, which it does a second later. */
	private static Home home() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Runs the tasks posted for up to one second, among them the queue count.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return home;
	}

	/** Opens the accounts screen from Home's accounts row. */
	private static AccountsActivity accountsFromHome() {
		Home home = home();
		// The row is a private field, reached by reflection; its click starts the accounts screen,
		// whose intent is taken from Home's shadow.
		ReflectionHelpers.<View>getField(home, "accountLayout").performClick();
		return Robolectric.buildActivity(AccountsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	private static RecyclerView accountRows(AccountsActivity accounts) {
		return ReflectionHelpers.getField(accounts, "recyclerView");
	}

	/** The row of the accounts screen that shows the user's account. */
	private static AccountsAdapter.ViewHolder accountRow(AccountsActivity accounts, String user) {
		RecyclerView rows = accountRows(accounts);
		// Idling lets the RecyclerView bind its rows, so findViewHolderForAdapterPosition finds a
		// holder for each position.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
			AccountsAdapter.ViewHolder row = (AccountsAdapter.ViewHolder) rows.findViewHolderForAdapterPosition(i);
			if (user.equals(row.username.getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("No account of " + user);
	}

	/** The number of account folders on the device. */
	private static int accountCount() {
		// getAllAccounts may return null, which counts as zero accounts.
		List<CynodexAccount> accounts = PathManager.getInstance().getAllAccounts();
		return accounts == null ? 0 : accounts.size();
	}

	/** Runs the action, waits for the dialog it leads to, confirms it and returns its message. */
	private static String dialogAfter(Runnable action) throws Exception {
		// Clears the dialog record first so a dialog left open by an earlier step is not taken for
		// the action's dialog.
		ShadowDialog.reset();
		action.run();
		idleUntil(() -> shownDialog() != null);
		return confirm(shownDialog());
	}

	private static String confirm(AlertDialog dialog) {
		// The message is read before the positive button is clicked, and idling then runs whatever
		// the click posted.
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** The last dialog shown since ShadowDialog.reset() that is still open. */
	private static AlertDialog shownDialog() {
		// Later entries overwrite earlier ones, so the last open AlertDialog wins; null when none
		// is open.
		AlertDialog shown = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				shown = (AlertDialog) dialog;
			}
		}
		return shown;
	}

	/**
	 * Types the password into the change-password dialog of the screen (Home's is opened by its reset-password row)
	 * and confirms it; returns the message of the dialog that follows, or null when the screen closes instead.
	 */
	private static String newPassword(final AppCompatActivity screen, String password) throws Exception {
		// Only Home needs a click to open the dialog; the error screen already shows it when this
		// is called.
		if (screen instanceof Home) {
			ReflectionHelpers.<View>getField(screen, "resetPasswordLayout").performClick();
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The password field is a private field of the screen, reached by reflection.
		ReflectionHelpers.<EditText>getField(screen, "passwordField").setText(password);
		ShadowDialog.reset();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The confirm leads either to a follow-up dialog or to the screen closing; it waits for
		// whichever comes.
		idleUntil(() -> shownDialog() != null || screen.isFinishing());
		return screen.isFinishing() ? null : confirm(shownDialog());
	}

	/**
	 * Whether the register call sleeps in its loop, which acknowledges the activation every 10 s until the
	 * e-mail address is verified; the test interrupts that sleep instead of waiting it out.
	 */
	private static boolean waitsBetweenAcknowledgements(Thread register) {
		// While sleeping, the thread's top frame is Thread.sleep and the next one belongs to
		// AuthenticationService; a sleep called from anywhere else does not count.
		StackTraceElement[] stack = register.getStackTrace();
		return stack.length > 1 && "sleep".equals(stack[0].getMethodName())
				&& AuthenticationService.class.getName().equals(stack[1].getClassName());
	}

	/**
	 * The first started screen of the class. The sync threads that a login starts may open another screen before it
	 * (a request of theirs refused too), so screens of other classes are passed over.
	 */
	private static Intent started(Class<?> screen) {
		// Each intent is taken off the queue as it is read, so the intents passed over are gone
		// for later calls.
		for (Intent next = nextIntent(); next != null; next = nextIntent()) {
			if (next.getComponent().getClassName().equals(screen.getName())) {
				return next;
			}
		}
		throw new AssertionError(screen.getSimpleName() + " not started");
	}

	private static Intent nextIntent() {
		// Returns null once no started activity is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The first-login screen of the intent with this test's server URL, company ACME, the user and the password typed. */
	private LoginActivity loginScreen(Intent intent, String user, String password) {
		// The company is typed in lower case.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.urlEditText)).setText(url());
		((EditText) login.findViewById(R.id.companyEditText)).setText("acme");
		((EditText) login.findViewById(R.id.usernameEditText)).setText(user);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		return login;
	}

	/** Asks for a login link on the first-login screen and returns the screen that waits for it. */
	private ActivityController<WaitingForTokenActivity> sendLoginLink(String user) throws Exception {
		// The password stays empty; the click finishes the login screen and must open the waiting
		// screen.
		final LoginActivity login = loginScreen(start(), user, "");
		login.findViewById(R.id.sendLinkToLogin).performClick();
		idleUntil(() -> login.isFinishing());
		Intent next = nextIntent();
		assertEquals(WaitingForTokenActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(WaitingForTokenActivity.class, next).setup();
	}

	/** The user opens the mailed link: the app's launcher takes it and hands it on to the waiting screen (singleTop). */
	private static void openLink(ActivityController<WaitingForTokenActivity> waiting, String link) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// Checks that the app's intent filters route the link to StartActivity.
		assertEquals(StartActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		// StartActivity passes the link on by starting WaitingForTokenActivity; that intent is
		// delivered to the waiting screen already open, as onNewIntent does for a singleTop
		// screen.
		Robolectric.buildActivity(StartActivity.class, view).setup();
		waiting.newIntent(started(WaitingForTokenActivity.class));
	}

	/** Delivers the login link in TokenHelper to the waiting screen; returns the refusal it shows, once confirmed. */
	private static String refusedLink(final ActivityController<WaitingForTokenActivity> waiting) throws Exception {
		// The delivery intent makes the waiting screen check the link held in TokenHelper;
		// dialogAfter confirms the refusal it shows.
		String refusal = dialogAfter(() -> waiting.newIntent(LINK_DELIVERED));
		assertTrue(waiting.get().isFinishing());
		assertFalse(TokenHelper.isTokenInfoAvailable());
		return refusal;
	}

	/** What the SSO page's form does: posts user and password to the page's address (no redirect followed). */
	private static HttpURLConnection signIn(String address, String user, String password) throws Exception {
		// Redirects are not followed, so the caller can read the 401 or the Location header of the
		// redirect itself.
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			// The form body is written without URL-encoding; the request is sent when the caller
			// reads the response code or a header.
			out.write(("user=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		}
		return connection;
	}
}
