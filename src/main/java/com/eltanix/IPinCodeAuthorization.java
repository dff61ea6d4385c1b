/*
 * Callbacks PinCodeAlertDialog makes after a correct PIN or a cancel.
 */
package com.eltanix;

public interface IPinCodeAuthorization {
	void onPinCodeAuthorizationSuccess();

	void onPinCodeAuthorizationCanceled();
}
