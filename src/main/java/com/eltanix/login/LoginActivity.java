/*
 * Checks the three fields in order and stops at the first empty one with its own alert. Otherwise
 * it stores the user name and password in RGUser and the PIN in RGSystem, then loads the system
 * data behind a progress dialog. On success it opens Home and then starts push registration; on
 * failure it shows the load's error text. Both outcomes arrive off the main thread and are moved
 * to it with runOnUiThread.
 */
package com.eltanix.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.eltanix.HomeguardActivity;
import com.eltanix.R;
import com.eltanix.home.HomeActivity;
import com.eltanix.settings.SettingsActivity;
import com.fendavel.iriscomodulelib.module.OnSystemReadyListener;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.module.RGUser;

/**
 * The launcher screen: takes the user name, password and PIN code, loads the system data and
 * opens the home screen.
 */
public class LoginActivity extends HomeguardActivity {
	/**
	 * Filled from RGUser in onCreate, read again on each login press.
	 */
	private EditText userNameEditText;
	private EditText passwordEditText;
	/**
	 * Always starts empty, so the PIN must be typed on each login.
	 */
	private EditText pinCodeEditText;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No data check here, unlike the other screens, since this screen is where the data gets
		// loaded.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		userNameEditText = (EditText) findViewById(R.id.login_username);
		passwordEditText = (EditText) findViewById(R.id.login_password);
		pinCodeEditText = (EditText) findViewById(R.id.login_password_code);
		// The user name and password stay stored after logout; the PIN code does not.
		userNameEditText.setText(RGUser.getInstance().getUserName());
		passwordEditText.setText(RGUser.getInstance().getPassword());

		findViewById(R.id.login_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.login_url_menu) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		// Items other than the settings entry fall through to the base handling.
		return super.onOptionsItemSelected(item);
	}

	private void login() {
		String userName = userNameEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		String pinCode = pinCodeEditText.getText().toString();

		// Checks run in field order, so with all three fields empty only the user name message is
		// shown.
		if (userName.equals("")) {
			showAlertDialog(getString(R.string.LoginAlertTitleLoginScreenLoginButtonTextLoginScreenTitle), getString(R.string.LoginScreenEmptyUsernameMessage));
			return;
		}
		if (password.equals("")) {
			showAlertDialog(getString(R.string.LoginAlertTitleLoginScreenLoginButtonTextLoginScreenTitle), getString(R.string.LoginScreenEmptyPasswordMessage));
			return;
		}
		if (pinCode.equals("")) {
			showAlertDialog(getString(R.string.LoginAlertTitleLoginScreenLoginButtonTextLoginScreenTitle), getString(R.string.LoginScreenEmptyPassCodeMessagePassCodeKeyboardEmptyPassCodeMessage));
			return;
		}

		// Stored before the load starts, and kept when the load fails.
		RGUser.getInstance().setUserName(userName);
		RGUser.getInstance().setPassword(password);
		RGSystem.getInstance().setPinCode(pinCode);

		// Stays up until one of the two callbacks dismisses it.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.ApplicationStartConnectingToServerMessageCameraImageButtonLoadingText));
		// The listener is called from the request thread.
		RGSystem.getInstance().loadInitialSystemData(new OnSystemReadyListener() {
			@Override
			public void onSystemDataLoad() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Each outcome dismisses the dialog first, so it never stays on screen
						// behind Home or the alert.
						progressDialog.dismiss();
						startActivity(new Intent(LoginActivity.this, HomeActivity.class));
						// Registration starts only after Home is opened.
						registerToPushNotifications();
					}
				});
			}

			@Override
			public void onSystemDataLoadFailed(final String error, boolean shouldLogout) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						// The load's own error text becomes the alert message.
						showAlertDialog(getString(R.string.LoginFailed), error);
					}
				});
			}
		});
	}

	/**
	 * The failure listener is set before registration starts, so an early failure still reaches
	 * it.
	 */
	private void registerToPushNotifications() {
		RGUser.getInstance().setRegisterListener(new RGUser.OnGCMRegistrationFaildListener() {
			// Called from the registration thread, when the home screen is already shown.
			@Override
			public void OnGCMRegistrationFaild(final String error) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Uses the application context, which outlives this screen.
						Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		RGUser.getInstance().registerToGCM();
	}
}
