package com.eltanix.automation;

import com.eltanix.HomeguardActivity;

// SKELETON: to be completed (issue 7).
public class AutomationActivity extends HomeguardActivity {
	public void showProgressDialog() {
	}

	public void dismissProgressDialog() {
	}
}
