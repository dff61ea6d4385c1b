package com.eltanix.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.eltanix.HomeguardActivity;
import com.eltanix.R;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.module.RGUser;

/**
 * Shows the user name and the service URL; a changed URL is saved when the screen is left.
 * Reachable before login too, so it does not require system data.
 */
public class SettingsActivity extends HomeguardActivity {
	private EditText urlEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		((TextView) findViewById(R.id.textViewUserName)).setText(RGUser.getInstance().getUserName());
		urlEditText = (EditText) findViewById(R.id.settings_url_textView);
		urlEditText.setText(RGSystem.getInstance().getElasURL());
	}

	@Override
	protected void onPause() {
		super.onPause();
		String url = urlEditText.getText().toString();
		if (!url.equals(RGSystem.getInstance().getElasURL())) {
			RGSystem.getInstance().setElasURL(url);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		// Logging out is offered only while logged in.
		menu.findItem(R.id.settings_menu_logout).setVisible(RGSystem.getInstance().getSystemStatus() != null);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings_menu_logout) {
			exitAppWithDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
