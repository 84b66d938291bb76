package com.cynodex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.cynodex.core.RuntimeEngine;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.login.AuthenticationResponse;
import com.cynodex.login.AuthenticationService;
import com.cynodex.login.IAuthenticationResponse;
import com.cynodex.login.LoginParameters;
import com.cynodex.sync.in.MD5Encryption;
import com.cynodex.sync.out.ServerErrors;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.TokenHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Jobs 4-8, 10 and 23: login variants, password changes, accounts, reset, upgrade, certificates, URL discovery. */
public class LoginVariantsJobsTest extends AppTest {

	@After
	public void resetLoginParameters() {
		TokenHelper.setData(null);
		LoginParameters.setCurrentLoginType(LoginParameters.LOGIN_TYPE.CYNODEX_ID);
		LoginParameters.setJwtToken(null);
		LoginParameters.setMD5Password(null);
		LoginParameters.setCynodexIdCredentials(null, null);
		LoginParameters.setUrl(null);
		LoginParameters.setEmail(null);
		ServerErrorMessageActivity.activity = null;
	}

	// ---- Job 4: password-less login and single sign-on ----

	@Test
	public void loginLinkFromTheMailLogsInWithItsOneTimeToken() throws Exception {
		ActivityController<WaitingForTokenActivity> waiting = sendLoginLink("john");
		assertTrue(shadowOf(waiting.get().countDownTimer).hasStarted());
		assertEquals(5 * 60 * 1000, shadowOf(waiting.get().countDownTimer).getMillisInFuture());

		TokenHelper.setData(server.mailTo("john@acme.test"));
		waiting.newIntent(new Intent().putExtra("AUTHENTICATE", "true"));
		idleUntil(() -> waiting.get().isFinishing());
		assertEquals(Home.class.getName(), nextStarted());
		assertEquals("JOHN", UserSettingsManager.getInstance().getCynodexUserId());
		assertEquals(MD5Encryption.generateKey("secret"), UserSettingsManager.getInstance().getMD5Password());
	}

	@Test
	public void theCountdownsEndReturnsToTheLoginScreen() {
		ActivityController<WaitingForTokenActivity> waiting = sendLoginLink("john");
		TokenHelper.setData(server.mailTo("john@acme.test"));
		shadowOf(waiting.get().countDownTimer).invokeFinish();
		assertTrue(waiting.get().isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted());
		assertFalse(TokenHelper.isTokenInfoAvailable());
	}

	@Test
	public void anExpiredUnknownOrMissingLoginTokenIsRefused() throws Exception {
		server.setTokenLifetime(-1);
		ActivityController<WaitingForTokenActivity> waiting = sendLoginLink("john@acme.test");
		TokenHelper.setData(server.mailTo("john@acme.test"));
		assertEquals("Invalid credentials", refusedLink(waiting));

		waiting = Robolectric.buildActivity(WaitingForTokenActivity.class).setup();
		TokenHelper.setData("cynodex://?action=login&token=UNKNOWN&ump=" + url() + "&company=ACME&email=john@acme.test");
		assertEquals("Invalid credentials", refusedLink(waiting));
		assertFalse(RuntimeEngine.isFrameworkInitialized());

		waiting = Robolectric.buildActivity(WaitingForTokenActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		waiting.newIntent(new Intent().putExtra("AUTHENTICATE", "true"));
		assertEquals(MessageHelper.getInstance().getValue("TOKEN_EXPIRED"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void singleSignOnTakesTheTokenFromTheRedirectAndLogsIn() throws Exception {
		LoginParameters.setCurrentLoginType(LoginParameters.LOGIN_TYPE.SAML2);
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start()).setup().get();
		((EditText) login.findViewById(R.id.urlEditText)).setText(url());
		((EditText) login.findViewById(R.id.companyEditText)).setText("acme");
		login.findViewById(R.id.ssoLogin).performClick();

		ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
		SSOLoginActivity sso = Robolectric.buildActivity(SSOLoginActivity.class, request.intent).setup().get();
		WebView page = sso.findViewById(R.id.web_view);
		String address = shadowOf(page).getLastLoadedUrl();
		assertEquals(url() + "/sso/saml/dologin?company=ACME&application=" + LoginParameters.getAppName() + "&device=android", address);
		assertEquals(401, signIn(address, "john", "wrong").getResponseCode());
		String redirect = signIn(address, "john", "secret").getHeaderField("Location");
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
		assertTrue(sso.isFinishing());

		shadowOf(login).receiveResult(request.intent, shadowOf(sso).getResultCode(), shadowOf(sso).getResultIntent());
		idleUntil(() -> login.isFinishing());
		assertEquals(Home.class.getName(), nextStarted());
		assertEquals("JOHN", UserSettingsManager.getInstance().getCynodexUserId());
		assertEquals(LoginParameters.LOGIN_TYPE.SAML2, UserSettingsManager.getInstance().getLoginType());
	}

	// ---- Job 5: register ----

	@Test
	public void registerCreatesTheUserAndActivatesOnceTheEmailIsVerified() throws Exception {
		start();
		LoginParameters.setUrl(url());
		LoginParameters.setCompany("ACME");
		LoginParameters.setFirstName("Mary");
		LoginParameters.setLastName("Major");
		LoginParameters.setEmail("mary@acme.test");
		LoginParameters.setCynodexIdCredentials("JOHN", "pw");
		IAuthenticationResponse taken = AuthenticationService.register(RuntimeEnvironment.getApplication());
		assertEquals("User JOHN already exists", ((AuthenticationResponse) taken).getMessage());

		LoginParameters.setCynodexIdCredentials("MARY", "pw");
		final IAuthenticationResponse[] response = new IAuthenticationResponse[1];
		final Thread register = new Thread(() -> response[0] = AuthenticationService.register(RuntimeEnvironment.getApplication()));
		register.start();
		idleUntil(() -> waitsBetweenAcknowledgements(register));
		ActivityController<ServerErrorMessageActivity> waiting = Robolectric.buildActivity(ServerErrorMessageActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(MessageHelper.getInstance().getValue("EMAIL_NOT_VERIFIED"), shadowOf(dialog).getMessage().toString());
		assertFalse(RuntimeEngine.isFrameworkInitialized());

		server.verifyEmail("mary@acme.test");
		register.interrupt();
		idleUntil(() -> !ServerErrors.isWaitingEmailVerification() && waitsBetweenAcknowledgements(register));
		register.interrupt();
		idleUntil(() -> !register.isAlive());
		assertEquals(IAuthenticationResponse.RESPONSE_STATUS.SUCCESS, response[0].getResponseStatus());
		assertTrue(waiting.get().isFinishing());
		assertEquals("MARY", UserSettingsManager.getInstance().getCynodexUserId());
		assertEquals("Mary", UserSettingsManager.getInstance().getFirstName());
		assertTrue(RuntimeEngine.isFrameworkInitialized());
	}

	// ---- Helpers ----

	/**
	 * Whether the register call sleeps in its loop, which acknowledges the activation every 10 s until the
	 * e-mail address is verified; the test interrupts that sleep instead of waiting it out.
	 */
	private static boolean waitsBetweenAcknowledgements(Thread register) {
		StackTraceElement[] stack = register.getStackTrace();
		return stack.length > 1 && "sleep".equals(stack[0].getMethodName())
				&& AuthenticationService.class.getName().equals(stack[1].getClassName());
	}

	/** Asks for a login link on the first-login screen and returns the screen that waits for it. */
	private ActivityController<WaitingForTokenActivity> sendLoginLink(String user) {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start()).setup().get();
		((EditText) login.findViewById(R.id.urlEditText)).setText(url());
		((EditText) login.findViewById(R.id.companyEditText)).setText("acme");
		((EditText) login.findViewById(R.id.usernameEditText)).setText(user);
		login.findViewById(R.id.sendLinkToLogin).performClick();
		try {
			idleUntil(() -> login.isFinishing());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WaitingForTokenActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(WaitingForTokenActivity.class, next).setup();
	}

	/** Delivers the login link (already in TokenHelper) to the waiting screen; returns the refusal it shows, then confirms it. */
	private String refusedLink(ActivityController<WaitingForTokenActivity> waiting) throws Exception {
		ShadowDialog.reset();
		waiting.newIntent(new Intent().putExtra("AUTHENTICATE", "true"));
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) refusal.findViewById(android.R.id.message)).getText().toString();
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(waiting.get().isFinishing());
		assertFalse(TokenHelper.isTokenInfoAvailable());
		return message;
	}

	/** What the SSO page's form does: posts user and password to the page's address (no redirect followed). */
	private static HttpURLConnection signIn(String address, String user, String password) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("user=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		}
		return connection;
	}
}
