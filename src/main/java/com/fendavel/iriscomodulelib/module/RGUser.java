package com.fendavel.iriscomodulelib.module;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.eltanix.wurequest.client.GetCustomerDetailsExResponse;
import com.eltanix.wurequest.client.TASError;
import com.eltanix.wurequest.client.TCustomerDetails;
import com.eltanix.wurequest.client.WURequestClient;
import com.eltanix.wurequest.client.WURequestClientListener;
import com.fendavel.iriscomodulelib.R;

import java.io.IOException;
import java.util.Locale;

/**
 * Include the user information.
 */
public final class RGUser implements WURequestClientListener {
	private static final String TAG = "RGUser";

	private static RGUser USER = null;
	private Context context;
	private String registrationId;
	private String languageCode;
	private TCustomerDetails userDetails;
	private String password;
	private String userName;
	private GoogleCloudMessaging gcm;

	// KEYS
	private static final String KEY_USER_NAME = "Settings.KEY_USER_NAME";
	private static final String KEY_PASSWORD = "Settings.KEY_PASSWORD";
	private static final String KEY_REGISTRATION_ID = "Settings.KEY_REGISTRATION_ID";
	private static final String KEY_VERSION_NUMBER = "Settings.KEY_VERSION_NUMBER";

	private final String SENDER_ID = "100007972804"; // Project number.
	private final int NUM_OF_GCM_REGISTER_ATTEMPTS = 3;
	private final int TIME_BETWEEN_GCM_REGISTER_ATTEMPTS = 10000; // Ten seconds.

	private int gcmRegistrationAttempts;
	private OnGCMRegistrationFaildListener registerListener;

	public static interface OnGCMRegistrationFaildListener {
		public void OnGCMRegistrationFaild(String error);
	}

	/**
	 * Private constructor for singleton.
	 */
	private RGUser() {
		if (USER != null)
			throw new IllegalStateException("Instance of user is already existed");
	}

	/**
	 * Singleton constructor.<br>
	 * This method must be called first before any other methods.
	 * @param context
	 */
	public static void initialize(Context context) {
		USER = new RGUser();
		USER.setContext(context);
	}

	public static RGUser getInstance(){
		return USER;
	}

	public String getLanguageCode() {
		Log.d(TAG, "DisplayLanguage=" + Locale.getDefault().toString());
		if (languageCode != null) {
			return languageCode;
		}
		String displayLanguage = Locale.getDefault().toString();
		if (displayLanguage.equalsIgnoreCase(Locale.ENGLISH.toString())) { // "en" English.
			languageCode = "en";
		} else if (displayLanguage.equalsIgnoreCase(Locale.US.toString())) { // "en_US" US English.
			languageCode = "en-us";
		} else if (displayLanguage.equalsIgnoreCase(Locale.GERMAN.toString())) { // "de" German.
			languageCode = "de-de";
		} else if (displayLanguage.equalsIgnoreCase("de_AT")) { // "de_AT" Austrian German.
			languageCode = "de-at";
		} else if (displayLanguage.equalsIgnoreCase(Locale.UK.toString())) { // "en_GB" UK English.
			languageCode = "en-uk";
		} else if (displayLanguage.equalsIgnoreCase(Locale.ITALIAN.toString())) { // "it" Italian.
			languageCode = "it-it";
		} else if (displayLanguage.equalsIgnoreCase("es_ES")) { // "es_ES" Spain.
			languageCode = "es-es";
		} else if (displayLanguage.equalsIgnoreCase(Locale.CHINESE.toString())) { // "zh" Chinese.
			languageCode = "zh-cn";
		}
		if (languageCode != null) {
			return languageCode;
		}

		displayLanguage = Locale.getDefault().getLanguage();
		if (displayLanguage.equalsIgnoreCase("es")) { // "es" Spanish.
			languageCode = "es";
		} else if (displayLanguage.equalsIgnoreCase("hr")) { // "hr" Croatian.
			languageCode = "hr";
		} else if (displayLanguage.equalsIgnoreCase("de")) { // "de" German.
			languageCode = "de-de";
		} else if (displayLanguage.equalsIgnoreCase("nb")
				|| displayLanguage.equalsIgnoreCase("nn")
				|| displayLanguage.equalsIgnoreCase("no")) { // "no" Norway
			languageCode = "no";
		} else if (displayLanguage.equalsIgnoreCase("pl")) { // "pl" the Polish.
			languageCode = "pl";
		} else if (displayLanguage.equalsIgnoreCase("bg")) { // "bg" Bulgarian.
			languageCode = "bg";
		} else if (displayLanguage.equalsIgnoreCase("cs")) { // "cs" Czech.
			languageCode = "cs-cz";
		} else if (displayLanguage.equalsIgnoreCase("it")) { // "it" Italian.
			languageCode = "it-it";
		} else if (displayLanguage.equalsIgnoreCase("da")) { // "da" Danish.
			languageCode = "da-dk";
		} else if (displayLanguage.equalsIgnoreCase("he")
				|| displayLanguage.equalsIgnoreCase("iw")) { // "he" Hebrew.
			languageCode = "he-il";
		} else if (displayLanguage.equalsIgnoreCase("fr")) { // "fr" French.
			languageCode = "fr-fr";
		} else if (displayLanguage.equalsIgnoreCase("nl")) { // "nl" Dutch.
			languageCode = "nl-nl";
		} else if (displayLanguage.equalsIgnoreCase("pt")) { // "pt" Portuguese.
			languageCode = "pt-pt";
		} else if (displayLanguage.equalsIgnoreCase("ru")) { // "ru" Russian.
			languageCode = "ru-ru";
		}

		return languageCode;
	}

	/**
	 * Check if all the necessary information exists. (user name, password,
	 * pincode)
	 * @return true if user can login. <br>
	 * Return false if have some information missing.
	 */
	public boolean canLogin() {
		String un = getUserName();
		String pass = getPassword();
		String pc = RGSystem.getInstance().getPinCode();
		if (un != null && !un.equals("")
				&& pass != null && !pass.equals("")
				&& pc != null && !pc.equals("")) {
			return true;
		}

		return false;
	}

	/**
	 * Get registration ID, register to GCM and send ID to server.
	 * */
	public void registerToGCM() {
		// Check device for Play Services APK.
		if (checkPlayServices()) {
			String regid = getRegistrationId();
			if (regid == null || regid.equals("")) {
				gcmRegistrationAttempts = 1;
				gcm = GoogleCloudMessaging.getInstance(context);
				registerInBackground();
			}
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 * If it doesn't, log the reason and return false.
	 */
	private boolean checkPlayServices() {
		boolean statusOK = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.i(TAG, GooglePlayServicesUtil.getErrorString(resultCode));
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			statusOK = false;
		}
		return statusOK;
	}

	/**
	 * Gets the current application version number.
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private int getAppVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void saveVersionNumber() {
		String appVersion = "" + getAppVersion();
		DataStorageManager.saveToSharedPreferences(context, KEY_VERSION_NUMBER, appVersion);
	}

	/**
	 * Registers the application with GCM.
	 */
	private void registerInBackground() {
		final RGUser user = this;
		AsyncTask<Object, Object, Object> worker = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... arg0) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					String regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					// Save the registration ID to sharedPreferences and send it to the server.
					if (regid != null && !regid.equals("")) {
						setRegistrationId(regid);
						saveVersionNumber();
					}
					WURequestClient client = new WURequestClient(userName, password, RGSystem.getInstance().getElasURL());
					client.GetCustomerDetailsEx(getLanguageCode(), getRegistrationIdForSending(), null, RGSystem.getInstance().getPinCode(), user);
				} catch (IOException ex) {
					msg = ex.getMessage();
					if(msg.equals("SERVICE_NOT_AVAILABLE") && gcmRegistrationAttempts <= NUM_OF_GCM_REGISTER_ATTEMPTS) {
						try {
							Thread.sleep(TIME_BETWEEN_GCM_REGISTER_ATTEMPTS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						gcmRegistrationAttempts++;
						registerInBackground();
					} else {
						// Some problem occurs at register to GCM server.
						onRequestFaild(msg);
					}
				}
				return msg;
			}
		};

		worker.execute(null, null, null);
	}

	/**
	 * Clear the registration ID, language code and user details.
	 */
	public void logout() {
		registrationId = null;
		languageCode = null;
		userDetails = null;
	}

	/**
	 * Check if the WU API version on the server is greater or equals the version received.
	 * @param version WU API version to check.
	 * @return true if the server version is greater or equals the given version.
	 */
	public boolean isWUAPIGreaterOrEqualsThen(String version) {
		if (version == null || userDetails == null || userDetails.ApiVersion == null)
			return false;

		String[] reqVersion = version.split("\\.");
		String[] currentVersion = userDetails.ApiVersion.split("\\.");
		int minLength = Math.min(reqVersion.length, currentVersion.length);

		for (int i=0; i<minLength; i++) {
			int y = Integer.parseInt(reqVersion[i]);
			int x = Integer.parseInt(currentVersion[i]);
			if (y > x)
				return false;
			else if (y < x)
				return true;
		}

		if (reqVersion.length > currentVersion.length) {
			for (int i=currentVersion.length; i<reqVersion.length; i++) {
				int y = Integer.parseInt(reqVersion[i]);
				if (y != 0)
					return false;
			}
		}

		return true;
	}

	/**
	 * Get the user name.<br>
	 * read from shred preferences if the user name has no value.
	 * @return user name.
	 */
	public String getUserName() {
		if (userName != null) {
			return userName;
		}
		userName = DataStorageManager.getFromSharedPreferences(context, KEY_USER_NAME);
		return userName;
	}

	/**
	 * Save the user name to shared preferences and set as the RGUser value.
	 * @param userName
	 */
	public void setUserName(String userName) {
		if (DataStorageManager.saveToSharedPreferences(context, KEY_USER_NAME, userName))
			this.userName = userName;
	}

	/**
	 * Get the password.<br>
	 * read from shred preferences if the password has no value.
	 * @return password.
	 */
	public String getPassword() {
		if (password != null) {
			return password;
		}
		password = DataStorageManager.getFromSharedPreferences(context, KEY_PASSWORD);
		return password;
	}

	/**
	 * Save the password to shared preferences and set as the RGUser value.
	 * @param password
	 */
	public void setPassword(String password) {
		if (DataStorageManager.saveToSharedPreferences(context, KEY_PASSWORD, password))
			this.password = password;
	}

	/**
	 * Get Registration ID from shared preferences and set to field.<br>
	 * If there is no registration ID, returns an empty string.
	 * @return * Registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public String getRegistrationId() {
		registrationId = DataStorageManager.getFromSharedPreferences(context, KEY_REGISTRATION_ID);
		if (registrationId == null || registrationId.equals("")) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		String registeredVersion = DataStorageManager.getFromSharedPreferences(context, KEY_VERSION_NUMBER);
		String currentVersion = "" + getAppVersion();
		if (!registeredVersion.equals(currentVersion)) {
			Log.i(TAG, "App version changed.");
			return "";
		}

		return registrationId;
	}

	/**
	 * Save the RegistrationId to shared preferences and set as the RGUser value.
	 * @param registrationId
	 */
	public void setRegistrationId(String registrationId) {
		// Save the registration ID to sharedPreferences.
		if (DataStorageManager.saveToSharedPreferences(context, KEY_REGISTRATION_ID, registrationId)) {
			this.registrationId = registrationId;
		}
	}

	/**
	 * @return the registration ID with the type for sending it to the server.
	 */
	public String getRegistrationIdForSending() {
		return "gcm:" + getRegistrationId();
	}

	public TCustomerDetails getUserDetails() {
		return userDetails;
	}

	public void setUserDetails(TCustomerDetails userDetails) {
		this.userDetails = userDetails;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setRegisterListener(
			OnGCMRegistrationFaildListener registerListener) {
		this.registerListener = registerListener;
	}

	@Override
	public void onRequestDone(Object response) {
		gcm = null;
		if (response instanceof GetCustomerDetailsExResponse) {
			GetCustomerDetailsExResponse customerDetailsResponse = (GetCustomerDetailsExResponse) response;
			TASError.TASErrorCode errorCode = customerDetailsResponse.GetCustomerDetailsExResult.code;
			if (errorCode != TASError.TASErrorCode.ASNoError)
				onRequestFaild(GeneralMethods.stringFromTASError(context, errorCode));
		}
	}

	@Override
	public void onRequestFaild(String error) {
		gcm = null;
		String msg = context.getString(R.string.push_registration_error, error);
		if (registerListener != null) {
			registerListener.OnGCMRegistrationFaild(msg);
			registerListener = null;
		}
	}
}
