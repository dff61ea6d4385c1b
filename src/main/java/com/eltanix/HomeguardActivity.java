package com.eltanix;

import android.app.Activity;

// SKELETON: to be completed (issue 3).
public class HomeguardActivity extends Activity {
	protected boolean checkIfDataDoesNotExistAndGoBackToLastActivity() {
		return true;
	}

	public void showAlertDialog(String title, String message) {
	}

	protected void exitAppWithDialog() {
	}
}
