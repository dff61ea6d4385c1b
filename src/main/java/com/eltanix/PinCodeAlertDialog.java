/*
 * create builds and shows the dialog. Each press of the positive button then checks the typed text
 * against RGSystem's stored PIN. The outcome goes to the IPinCodeAuthorization given to the
 * constructor.
 */
package com.eltanix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fendavel.iriscomodulelib.module.RGSystem;

/**
 * Asks for the panel's PIN code. The right PIN records the enter time and calls
 * onPinCodeAuthorizationSuccess; an empty or wrong one shows a message and keeps the dialog open.
 * Cancel (button or back key) calls onPinCodeAuthorizationCanceled.
 */
public class PinCodeAlertDialog {
	private Context context;
	/**
	 * Gets at most one callback per shown dialog. Success dismisses the dialog without cancelling
	 * it, so onPinCodeAuthorizationCanceled does not follow a success.
	 */
	private IPinCodeAuthorization authorization;

	public PinCodeAlertDialog(Context context, IPinCodeAuthorization authorization) {
		this.context = context;
		this.authorization = authorization;
	}

	/**
	 * Each call inflates a new layout and shows a new dialog. It can be called again after a
	 * cancel.
	 */
	public void create() {
		View view = LayoutInflater.from(context).inflate(R.layout.enter_pin_code_dialog_layout, null);
		final EditText editTextPinCode = (EditText) view.findViewById(R.id.editTextEnterPinCode);
		final TextView textViewWrongPinCode = (TextView) view.findViewById(R.id.textViewWrongPinCode);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.enter_correct_pincode);
		builder.setView(view);
		// The listener is replaced after show, so a refused PIN does not close the dialog.
		builder.setPositiveButton(R.string.AlertDismissCommandGeneralAlertDismissCommandLogoutAlertConfirmCommandNotificationContactScreenDeleteAlertConfirmCommand, null);
		builder.setNegativeButton(R.string.CamerasAndControlScreenDeviceActionCancelButtonTextCancelButtonTextLogoutAlertDismissCommandNotificationContactScreenDeleteAlertDismissCommand, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Uses cancel rather than dismiss, so the cancel listener below runs and the
				// caller hears of the cancel the same way as with the back key.
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				authorization.onPinCodeAuthorizationCanceled();
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// getButton gives the button only once the dialog is shown, so this step must come after
		// show().
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pinCode = editTextPinCode.getText().toString();
				// An empty field gets its own message and is never compared with the stored PIN.
				if (pinCode.length() == 0) {
					textViewWrongPinCode.setText(R.string.LoginScreenEmptyPassCodeMessagePassCodeKeyboardEmptyPassCodeMessage);
				}
				else if (pinCode.equals(RGSystem.getInstance().getPinCode())) {
					// Recorded before the success callback, so code run by the callback sees the
					// new enter time.
					RGSystem.getInstance().updatePINCodeEnterTime();
					alertDialog.dismiss();
					authorization.onPinCodeAuthorizationSuccess();
				}
				else {
					textViewWrongPinCode.setText(R.string.ELASAuthRejectedRequestErrorMessagePassCodeKeyboardWrongPassCodeMessage);
					// Clears the field so the next try starts empty. The wrong-PIN message stays
					// until the next press.
					editTextPinCode.setText("");
				}
			}
		});
	}
}
