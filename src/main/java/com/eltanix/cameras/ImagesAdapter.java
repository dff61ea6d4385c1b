/*
 * Backs an AdapterView with one entry per EventImage and loads their bitmaps in the background.
 * The constructor starts an AsyncTask that fetches each bitmap through ImageCache and publishes it
 * to the UI thread, where it is appended to memCache and the adapter is refreshed, so memCache
 * index i holds the bitmap for entry i. getView reuses rows through a ViewHolder. It shows the
 * bitmap once that index is filled, or else a spinner while a loader exists or a no-image text.
 * close cancels the loader and recycles the cached bitmaps.
 */
package com.eltanix.cameras;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltanix.R;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

public class ImagesAdapter extends BaseAdapter implements Closeable {

    private final static String TAG = "ImagesAdapter";
    private final LayoutInflater inflater;
    private final EventImage[] eventImages;
    private final Context context;
    private final ArrayList<Bitmap> memCache;
    private final ImagesBatchLoader task;
    private boolean showProgressBar;


    /**
     * A null array becomes a one-element array holding null, so the list shows a single no-image
     * row. The loader starts only when the first entry is non-null; otherwise task stays null, and
     * displayNoImage uses that to pick the no-image text.
     */
    public ImagesAdapter(Context context, EventImage[] eventImages) {
        if(eventImages==null) {
            eventImages = new EventImage[1];
        }
        this.eventImages = eventImages;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        // The argument only sets capacity; the list starts empty and grows as bitmaps arrive.
        this.memCache = new ArrayList<Bitmap>(eventImages.length);
        if(eventImages.length > 0 && eventImages[0] != null) {
            showProgressBar = true;
            task = new ImagesBatchLoader();
            task.execute(eventImages);
        } else {
            task = null;
        }
    }

    @Override
    public int getCount() {
        return eventImages.length;
    }

    @Override
    public Object getItem(int i) {
        return eventImages[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        ViewHolder holder;
        View v = convertView;

        // A fresh row gets a ViewHolder stored as its tag; a recycled row reuses it, so each row
        // looks up its views by id once.
        if(convertView == null) {
            v = inflater.inflate(R.layout.cameras_image_from_camera, container, false);
            if(v == null) {
                Log.d(TAG, "getView failed to inflate R.layout.cameras_image_from_camera");
                return null;
            } else {
                holder = new ViewHolder();
                holder.imageView = (RoundedImage)v.findViewById(R.id.cameras_image);
                holder.textNoImage = (TextView) v.findViewById(R.id.text_for_no_image);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.progress_image_loading_indicator);
                v.setTag(holder);
            }
        } else {
            holder = (ViewHolder) v.getTag();
        }

        EventImage eventImage = (EventImage) getItem(position);

        if(eventImage==null) {
            displayNoImage(holder);
        } else {
            displayImage(holder, position);
        }

        return v;
    }

    private void displayNoImage(ViewHolder holder) {
        holder.imageView.setVisibility(View.GONE);

        // While images are being loaded, a missing image shows the spinner. Without a loader (a
        // null or empty array) the no-image text appears.
        if(task != null) {
            holder.textNoImage.setVisibility(View.GONE);
            if(showProgressBar) {
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            holder.textNoImage.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void close() throws IOException {
        if(task!=null) {
            task.cancel(true);
        }
        for (Bitmap bitmap : memCache) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Takes EventImage inputs, publishes Bitmap progress values and returns no result.
     */
    private class ImagesBatchLoader extends AsyncTask<EventImage, Bitmap, Void> {

        @Override
        protected Void doInBackground(EventImage... paths) {
            // Loading stops once close() has cancelled the task.
            for(int i=0; i<paths.length && !isCancelled(); i++) {
                String path = paths[i].path;
                Bitmap bitmap = ImageCache.getInstance(context).getBitmap(path);
                // Each loaded image goes to the UI thread, which alone touches memCache.
                publishProgress(bitmap);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... bitmaps) {
            memCache.add(bitmaps[0]);
            // Each loaded image triggers a list refresh.
            notifyDataSetChanged();
        }
        @Override
        protected void onPostExecute(Void result) {
            // A last refresh after every entry has been processed; AsyncTask does not call this
            // when the task was cancelled.
            notifyDataSetChanged();
        }
    }

    private void displayImage(ViewHolder holder, int position) {
        Bitmap bitmap = null;
        // Positions not loaded yet show as a missing image.
        if(memCache.size()>position) {
            bitmap = memCache.get(position);
        }
        if(bitmap != null) {
            holder.imageView.setImageBitmap(bitmap);
            holder.imageView.setVisibility(View.VISIBLE);

            holder.textNoImage.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        } else {
            displayNoImage(holder);
        }
    }

    /**
     * Caches a row's child views.
     */
    private class ViewHolder {
        RoundedImage imageView;
        TextView textNoImage;
        ProgressBar progressBar;
    }

    /**
     * Returns null for a negative index or one not loaded yet. For example, with three bitmaps
     * loaded, position 3 gives null.
     */
    public Bitmap getBitmapAtPosition(int position) {
        if(position>=0 && position < memCache.size()) {
            return memCache.get(position);
        }
        return null;
    }

}
