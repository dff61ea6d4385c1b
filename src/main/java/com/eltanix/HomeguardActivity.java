package com.eltanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.eltanix.login.LoginActivity;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.module.RGUser;

/**
 * Base of the screens shown while logged in: the data check, alerts and logout.
 */
public class HomeguardActivity extends Activity {
	/**
	 * @return true if RGSystem holds a system status. Otherwise opens the login screen, finishes
	 * this screen and returns false.
	 */
	protected boolean checkIfDataDoesNotExistAndGoBackToLastActivity() {
		if (RGSystem.getInstance() != null && RGSystem.getInstance().getSystemStatus() != null) {
			return true;
		}
		goToLoginScreen();
		return false;
	}

	public void showAlertDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.AlertDismissCommandGeneralAlertDismissCommandLogoutAlertConfirmCommandNotificationContactScreenDeleteAlertConfirmCommand, null);
		builder.create().show();
	}

	/**
	 * Asks whether to log out; confirming logs out and returns to the login screen.
	 */
	protected void exitAppWithDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.LogoutAlertTitleLogoutButtonText);
		builder.setMessage(R.string.LogoutAlertMessage);
		builder.setPositiveButton(R.string.AlertDismissCommandGeneralAlertDismissCommandLogoutAlertConfirmCommandNotificationContactScreenDeleteAlertConfirmCommand, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RGSystem.getInstance().logout();
				RGUser.getInstance().logout();
				goToLoginScreen();
			}
		});
		builder.setNegativeButton(R.string.CamerasAndControlScreenDeviceActionCancelButtonTextCancelButtonTextLogoutAlertDismissCommandNotificationContactScreenDeleteAlertDismissCommand, null);
		builder.create().show();
	}

	private void goToLoginScreen() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
