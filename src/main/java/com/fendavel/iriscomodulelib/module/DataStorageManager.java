/*
 * Wraps Android SharedPreferences in static helpers: single string settings live in the
 * "app_settings" file, and a map of named image URIs lives in the "user_settings" file. Each write
 * commits synchronously and returns whether it succeeded. Saving images replaces the whole stored
 * map, and reading rebuilds it.
 */
package com.fendavel.iriscomodulelib.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.Hashtable;

public class DataStorageManager {

    public final static String APP_SETTINGS = "app_settings";
    public final static String USER_SETTINGS = "user_settings";
    public final static String KEY_SERVICE_URL = "Settings.KEY_SERVICE_URL";

    public static boolean deleteFromSharedPreferences(Context context, String key) {
        SharedPreferences loginSettings = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginSettings.edit();
        editor.remove(key);
        return editor.commit();
    }

    public static boolean saveToSharedPreferences(Context context, String key, String value) {
        SharedPreferences sharePreferences = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePreferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static String getFromSharedPreferences(Context context, String key) {
        SharedPreferences sharePreferences = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
        // A missing key reads as "" rather than null, so callers test for an empty string.
        return sharePreferences.getString(key, "");
    }

    public static boolean saveUserImagesState(Context context, Hashtable<String, Uri> alertImages) {
        SharedPreferences userImages = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userImages.edit();
        // clear() drops every earlier entry, so images absent from the new map are removed too;
        // nothing takes effect until commit().
        editor.clear();
        for (String key : alertImages.keySet()) {
            Uri value = alertImages.get(key);
            if (value != null) {
                File file = new File(value.getPath());
                if (file.exists()) {
                    editor.putString(key, value.toString());
                } else {
                    // If the URI's own path is not on disk, a second check uses
                    // GeneralMethods.getRealPathFromURI; entries failing both checks are not
                    // stored.
                    file = new File(GeneralMethods.getRealPathFromURI(context, value));
                    if(file.exists())
                        editor.putString(key, value.toString());
                }
            }
        }
        return editor.commit();
    }

    public static Hashtable<String, Uri> getUserImages(Context context) {
        SharedPreferences userImages = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
        Hashtable<String, Uri> alertImages = new Hashtable<String, Uri>();
        // Every key in user_settings is parsed back into a Uri; an empty map results when nothing
        // was stored.
        for (String key : userImages.getAll().keySet()) {
            Uri value = Uri.parse(userImages.getString(key, null));
            alertImages.put(key, value);
        }
        return alertImages;
    }
}
