/*
 * Static helpers that turn service error codes into localized messages and resolve or delete the
 * files behind content URIs.
 */
package com.fendavel.iriscomodulelib.module;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.eltanix.wurequest.client.TASError;
import com.fendavel.iriscomodulelib.R;

import java.io.File;

public class GeneralMethods {

	/**
	 * The user-facing message for a service error code.
	 */
	public static String stringFromTASError(Context context, TASError.TASErrorCode code) {
		// A missing code, as when the reply had no error element, gets the general error message.
		if (code == null) {
			return context.getString(R.string.general_error_message);
		}
		switch (code) {
		case ASAuthRejected:
			return context.getString(R.string.LoginErrorMessage);
		case ASPinCodeRejected:
			return context.getString(R.string.ELASAuthRejectedRequestErrorMessagePassCodeKeyboardWrongPassCodeMessage);
		case ASPanelOffline:
			return context.getString(R.string.panel_offline_error);
		case ASLostConnection:
			return context.getString(R.string.ELASLostConnectionErrorMessage);
		case ASRequestRejected:
			return context.getString(R.string.ELASRejectedRequestErrorMessage);
		case ASSystemReject:
			return context.getString(R.string.system_reject_error);
		case ASTimeout:
			return context.getString(R.string.request_timed_out);
		// Covers ASNoError and ASGeneralError; the message is formatted with the constant's name,
		// such as ASGeneralError.
		default:
			return context.getString(R.string.ELASGeneralErrorMessageFormat, code.toString());
		}
	}

	/**
	 * The file path behind a content URI, or the URI's own path when the media store has none.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			// Asks only for the media store's file path column.
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws when the provider lacks the column; the catch below
				// then falls back to the URI's own path.
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				if (path != null) {
					return path;
				}
			}
		} catch (Exception e) {
			// Not a media store URI.
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Can be null for URIs that have no path part.
		return uri.getPath();
	}

	public static boolean deleteFileFromUri(Uri uri) {
		// Works only when the URI's path is a real file path; returns false when there is no path
		// or the delete fails.
		return uri.getPath() != null && new File(uri.getPath()).delete();
	}
}
