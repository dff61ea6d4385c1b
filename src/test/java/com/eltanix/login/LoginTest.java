/*
 * Runs LoginActivity, and the screens it leads to, under Robolectric against the TestSupport
 * service. Each test types into the login form or drives an activity directly. It then checks
 * which activity starts next, the dialogs and toasts shown, and the state left in the RGSystem and
 * RGUser singletons. Those singletons outlive a single test, so setUp clears them and sets the
 * service URL before the activity is built, and tearDown logs the system out again.
 */
package com.eltanix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.eltanix.R;
import com.eltanix.TestSupport;
import com.eltanix.home.HomeActivity;
import com.eltanix.settings.SettingsActivity;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.module.RGUser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The start as a user runs it: login screen, settings, logout and push registration, against the
 * service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * A fresh LoginActivity is built in setUp for each test, after the singletons are cleared and
	 * the URL is set.
	 */
	private LoginActivity login;

	@Before
	public void setUp() {
		// RGSystem and RGUser are logged out and the URL reset before the activity is built.
		// Otherwise a login or URL left by an earlier test would carry over into this one.
		TestSupport.resetService();
		RGSystem.getInstance().logout();
		RGUser.getInstance().logout();
		RGSystem.getInstance().setElasURL(TestSupport.serviceUrl());
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		RGSystem.getInstance().logout();
	}

	/**
	 * Fills the three login fields and taps OK without waiting, so each caller waits for the
	 * result it expects.
	 */
	private void typeAndLogin(String user, String password, String pin) {
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		((EditText) login.findViewById(R.id.login_password_code)).setText(pin);
		login.findViewById(R.id.login_ok_btn).performClick();
	}

	@Test
	public void loginOpensHomeAndSendsPushRegistration() {
		typeAndLogin("demo", "demo1234", "1234");
		// peekNextStartedActivity leaves the start queued, so the next line can still take it with
		// getNextStartedActivity.
		TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// After login the typed PIN is kept in RGSystem.
		assertEquals("1234", RGSystem.getInstance().getPinCode());
		// Push registration sends the new registration ID with GetCustomerDetailsEx.
		TestSupport.waitFor(() -> TestSupport.service().registrationId("demo").length() > "gcm:".length());
		// The service stores an ID with the gcm: prefix, and it equals what RGUser gives for
		// sending, so exactly that value was sent.
		assertTrue(TestSupport.service().registrationId("demo").startsWith("gcm:"));
		assertEquals(RGUser.getInstance().getRegistrationIdForSending(), TestSupport.service().registrationId("demo"));
	}

	@Test
	public void emptyPinCodeIsRefused() {
		typeAndLogin("demo", "demo1234", "");

		// An empty PIN is refused at once, with no wait: the empty-PIN alert shows, no activity
		// starts and the stored PIN stays empty.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.LoginScreenEmptyPassCodeMessagePassCodeKeyboardEmptyPassCodeMessage), shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", RGSystem.getInstance().getPinCode());
	}

	@Test
	public void wrongPasswordShowsTheServiceRefusal() {
		typeAndLogin("demo", "wrong", "1234");
		// The progress dialog shown after the tap is kept. The wait ends when a newer dialog, the
		// failure alert, becomes the latest.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != progress);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.LoginFailed), shadowOf(dialog).getTitle().toString());
		assertEquals(login.getString(R.string.LoginErrorMessage), shadowOf(dialog).getMessage().toString());
		assertTrue(!progress.isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(RGSystem.getInstance().getSystemStatus());
	}

	@Test
	public void aUrlThatIsNotTheServiceShowsTheHttpStatus() throws Exception {
		// Port 0 lets the system pick a free loopback port. Every path gets status 501 with a
		// small HTML page, so the login reaches a server that is not the service.
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", exchange -> {
			byte[] page = "<html><head><meta charset=utf-8><title>Error</title></head></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(501, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		web.start();
		try {
			// The URL keeps the /WURequest.asmx path but points at that server's port.
			RGSystem.getInstance().setElasURL("http://127.0.0.1:" + web.getAddress().getPort() + "/WURequest.asmx");
			typeAndLogin("demo", "demo1234", "1234");
			Dialog progress = ShadowDialog.getLatestDialog();
			TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != progress);

			// The alert shows only the HTTP status, not the page body.
			assertEquals("HTTP 501", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			// stop(0) in finally shuts the server at once, even when an assertion fails.
			web.stop(0);
		}
	}

	@Test
	public void loginMenuOpensSettingsWhichChangesTheUrl() {
		shadowOf(login).clickMenuItem(R.id.login_url_menu);
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

		// Robolectric does not start the activity itself, so the captured intent is handed to a
		// new controller.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		EditText url = (EditText) controller.get().findViewById(R.id.settings_url_textView);
		assertEquals(TestSupport.serviceUrl(), url.getText().toString());
		url.setText("http://127.0.0.1:8081/WURequest.asmx");
		// The edited URL is in RGSystem by the time the settings activity pauses, so pause() is
		// called before the check.
		controller.pause();

		assertEquals("http://127.0.0.1:8081/WURequest.asmx", RGSystem.getInstance().getElasURL());
	}

	@Test
	public void homeBackKeyAsksAndLogsOutToTheLoginScreen() {
		// TestSupport.login logs in without the login screen, so HomeActivity can be built
		// directly.
		TestSupport.login("demo", "demo1234", "1234");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		home.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.LogoutAlertMessage), shadowOf(dialog).getMessage().toString());
		// Confirming the dialog and then idling the main looper completes the logout. That clears
		// the status and the PIN, starts LoginActivity and finishes home.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(RGSystem.getInstance().getSystemStatus());
		assertEquals("", RGSystem.getInstance().getPinCode());
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void pushRegistrationFailureIsShown() {
		typeAndLogin("demo", "demo1234", "1234");
		// The initial load ends on its request thread; its result reaches the screen only when the
		// main looper runs. Make the service unreachable for the registration that follows.
		long end = System.currentTimeMillis() + 10000;
		// Polls every 20 ms for up to ten seconds until user details are loaded; after that the
		// test goes on even if they never arrived.
		while (RGUser.getInstance().getUserDetails() == null && System.currentTimeMillis() < end) {
			sleep(20);
		}
		// The extra 200 ms lets the load finish before the URL changes, so only the registration
		// afterwards meets the closed port 1.
		sleep(200);
		RGSystem.getInstance().setElasURL("http://127.0.0.1:1/WURequest.asmx");
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		// The toast is matched by prefix: the format string with an empty argument gives its fixed
		// part, and the error text follows.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(login.getString(R.string.push_registration_error, "")));
	}

	/**
	 * Turns the checked InterruptedException into an unchecked one, so callers need no throws
	 * clause.
	 */
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
