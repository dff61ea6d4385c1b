package com.eltanix;

import android.content.Context;

// SKELETON: to be completed (issue 4).
public class PinCodeAlertDialog {
	public PinCodeAlertDialog(Context context, IPinCodeAuthorization authorization) {
	}

	public void create() {
	}
}
