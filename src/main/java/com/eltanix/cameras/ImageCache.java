/*
 * Keeps a single process-wide instance that getInstance creates lazily under a lock. The context
 * passed on the first call is the one stored, and later calls return that same instance whatever
 * context they pass.
 */
package com.eltanix.cameras;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

public class ImageCache {

    private static ImageCache instance;

    private static final Object lock = new Object();

    private Context context;

    private ImageCache(Context context) {
        this.context = context;
    }

    public static ImageCache getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ImageCache(context);
            }
        }
        return instance;
    }

    public Bitmap getBitmap(String path) {
        Log.d("yyyyyy","ImageCache: getBitmap");
       return null;
    }
}
