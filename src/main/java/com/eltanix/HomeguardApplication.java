package com.eltanix;

import android.app.Application;

import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.module.RGUser;

/**
 * Creates the process's RGSystem and RGUser before any screen needs them.
 */
public class HomeguardApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		if (RGSystem.getInstance() == null) {
			RGSystem.initialize(this, getString(R.string.default_service_url), getString(R.string.default_police_number));
			RGUser.initialize(this);
		} else {
			// A host that creates the application again in the same process (Robolectric does,
			// once per test) keeps the instances and points them at the new application.
			RGSystem.getInstance().setContext(this);
			RGUser.getInstance().setContext(this);
		}
	}
}
