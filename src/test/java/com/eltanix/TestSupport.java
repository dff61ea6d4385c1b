package com.eltanix;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fendavel.iriscomodulelib.module.OnSystemReadyListener;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.module.RGUser;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.service.ServiceStandIn;

/**
 * Shared by the tests: the service stand-in (started once, on a free loopback port), polling the
 * main looper until a condition holds, and a login through RGSystem.loadInitialSystemData.
 */
public class TestSupport {
	public static final String DATA_FILE = "stubs/service/panels.xml";

	private static ServiceStandIn service;

	public static synchronized ServiceStandIn service() {
		if (service == null) {
			try {
				service = ServiceStandIn.start(0, new File(DATA_FILE));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return service;
	}

	public static String serviceUrl() {
		return service().url();
	}

	/**
	 * The stand-in's state fresh from the data file.
	 */
	public static void resetService() {
		service().reset();
	}

	/**
	 * Idles the main looper every 50 ms until cond holds; fails after about 10 s.
	 */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met within 10 s");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Logs in as the app does and waits for the initial load; fails if the load fails.
	 */
	public static void login(String user, String password, String pin) {
		assertNull("initial load failed", tryLogin(user, password, pin));
	}

	/**
	 * As login, but returns the failure message of onSystemDataLoadFailed (null on success).
	 */
	public static String tryLogin(String user, String password, String pin) {
		RGSystem.getInstance().logout();
		RGUser.getInstance().logout();
		RGUser.getInstance().setUserName(user);
		RGUser.getInstance().setPassword(password);
		RGSystem.getInstance().setPinCode(pin);
		RGSystem.getInstance().setElasURL(serviceUrl());
		final AtomicReference<String> result = new AtomicReference<String>();
		RGSystem.getInstance().loadInitialSystemData(new OnSystemReadyListener() {
			@Override
			public void onSystemDataLoad() {
				result.set("");
			}

			@Override
			public void onSystemDataLoadFailed(String error, boolean shouldLogout) {
				result.set(error == null ? "null error" : error);
			}
		});
		waitFor(() -> result.get() != null);
		return result.get().isEmpty() ? null : result.get();
	}
}
