/*
 * Gets camera pictures and alarm event images and reports each outcome to one listener.
 * takeImageWithCamera picks a route by camera ID: a request through the service client for PIR
 * zones, or a direct HTTP GET on a worker thread for IP cameras. getVideoEvent and
 * getImagesForEvent fetch an event record, then its images one at a time, each image request being
 * sent from the previous reply. Every service request is built fresh from the RGUser credentials
 * and the RGSystem URL and PIN. The static helpers read IP camera settings from RGSystem, save a
 * bitmap to the gallery, open an authenticated connection and decode base64 images.
 */
package com.fendavel.iriscomodulelib.module;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.eltanix.wurequest.client.CPTakePIRCamImageResponse;
import com.eltanix.wurequest.client.GetVideoEventImageResponse;
import com.eltanix.wurequest.client.GetVideoEventResponse;
import com.eltanix.wurequest.client.TASError;
import com.eltanix.wurequest.client.TCPCamera;
import com.eltanix.wurequest.client.VideoEvent;
import com.eltanix.wurequest.client.WURequestClient;
import com.eltanix.wurequest.client.WURequestClientListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Camera pictures and alarm event images. Every listener call comes from a background thread.
 * IDs below 1000 are PIR camera zones, the rest IP cameras (as RGSystem.getCamera).
 */
public class VideoEventManager {
	private static final String TAG = "VideoEventManager";
	/**
	 * Used as both the connect and the read timeout, 30 s each, for direct camera connections.
	 */
	private static final int TIMEOUT_MS = 30000;

	public interface VideoEventListener {
		void didReciveNewImages(ArrayList<Pair<Integer, SoftReference<Bitmap>>> images);

		void didGetVideoEvent(VideoEvent videoEvent);

		void didFinishSnapshot(int cameraId, Bitmap bitmap);

		void didFinishOperation();

		void didFindCameraInfo(int camId);

		void didFailOperation(int cameraId, String error, TASError.TASErrorCode errorCode);
	}

	/**
	 * A single listener serves every operation; calls carry the camera ID to tell them apart, and
	 * event lookups use -1.
	 */
	private final VideoEventListener listener;

	public VideoEventManager(VideoEventListener listener) {
		this.listener = listener;
	}

	/**
	 * A new client per call, so credential, URL or PIN changes in RGUser and RGSystem apply to the
	 * next request.
	 */
	private static WURequestClient newRequest() {
		return new WURequestClient(RGUser.getInstance().getUserName(), RGUser.getInstance().getPassword(), RGSystem.getInstance().getElasURL());
	}

	/**
	 * A PIR camera zone: the service has the panel take the picture. An IP camera: its snapshot URL.
	 */
	public void takeImageWithCamera(final int camId) {
		if (camId < 1000) {
			newRequest().CPTakePIRCamImage(RGSystem.getInstance().getPinCode(), camId, new WURequestClientListener() {
				@Override
				public void onRequestDone(Object response) {
					CPTakePIRCamImageResponse resp = (CPTakePIRCamImageResponse) response;
					TASError.TASErrorCode result = resp.CPTakePIRCamImageResult.code;
					if (result != TASError.TASErrorCode.ASNoError) {
						// A service refusal passes its error code with no message; a failed decode
						// below passes neither.
						listener.didFailOperation(camId, null, result);
						return;
					}
					Bitmap bitmap = decodeBase64(resp.Image);
					if (bitmap == null) {
						listener.didFailOperation(camId, null, null);
					} else {
						listener.didFinishSnapshot(camId, bitmap);
					}
				}

				@Override
				public void onRequestFaild(String errorMessage) {
					listener.didFailOperation(camId, errorMessage, null);
				}
			});
			return;
		}

		// Looked up on the calling thread; the null check happens on the worker thread, so even
		// this failure reaches the listener from the background.
		final TCPCamera camera = RGSystem.getInstance().getIPCamera(camId);
		// Each snapshot gets its own thread, named after the camera ID, e.g. "Snapshot-1005".
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (camera == null || camera.SnapshotURL == null) {
					listener.didFailOperation(camId, null, null);
					return;
				}
				HttpURLConnection connection = null;
				try {
					connection = openConnection(camera.SnapshotURL, camera.UserName, camera.Password);
					int status = connection.getResponseCode();
					// Any status other than 200 becomes a message such as "HTTP 503" or "HTTP
					// 401".
					if (status != HttpURLConnection.HTTP_OK) {
						listener.didFailOperation(camId, "HTTP " + status, null);
						return;
					}
					InputStream in = connection.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap == null) {
						listener.didFailOperation(camId, null, null);
					} else {
						listener.didFinishSnapshot(camId, bitmap);
					}
				} catch (Exception e) {
					// Exceptions without a message fall back to toString, so the listener always
					// gets some text.
					listener.didFailOperation(camId, e.getMessage() != null ? e.getMessage() : e.toString(), null);
				} finally {
					if (connection != null) {
						// Runs on every exit, including the early return for a bad status and any
						// exception.
						connection.disconnect();
					}
				}
			}
		}, "Snapshot-" + camId).start();
	}

	/**
	 * Ends in didGetVideoEvent, or didFailOperation (camera ID -1) when the service refuses.
	 */
	public void getVideoEvent(String viUID) {
		newRequest().GetVideoEvent(RGSystem.getInstance().getPinCode(), viUID, new WURequestClientListener() {
			@Override
			public void onRequestDone(Object response) {
				GetVideoEventResponse resp = (GetVideoEventResponse) response;
				TASError.TASErrorCode result = resp.GetVideoEventResult.code;
				if (result == TASError.TASErrorCode.ASNoError) {
					listener.didGetVideoEvent(resp.Event);
				} else {
					listener.didFailOperation(-1, null, result);
				}
			}

			@Override
			public void onRequestFaild(String errorMessage) {
				listener.didFailOperation(-1, errorMessage, null);
			}
		});
	}

	/**
	 * Fetches the images one after another. After each one, didReciveNewImages gets a new list of
	 * all images so far (index, image); after the last one, didFinishOperation. The first failure
	 * ends it with didFailOperation.
	 */
	public void getImagesForEvent(VideoEvent videoEvent) {
		// The list starts empty and is shared by the whole chain of requests for this event.
		requestImage(videoEvent, 0, new ArrayList<Pair<Integer, SoftReference<Bitmap>>>());
	}

	private void requestImage(final VideoEvent videoEvent, final int imageIndex, final ArrayList<Pair<Integer, SoftReference<Bitmap>>> images) {
		// Ends the chain once the index reaches NumOfImages: with 3 images, requests go out for 0,
		// 1 and 2, and index 3 lands here. A null event or one with 0 images finishes at once
		// without any request.
		if (imageIndex >= numberOfImagesInEvent(videoEvent)) {
			listener.didFinishOperation();
			return;
		}
		// The next image is requested only from this reply, so images arrive in index order and
		// one at a time.
		newRequest().GetVideoEventImage(RGSystem.getInstance().getPinCode(), videoEvent.ViUID, imageIndex, new WURequestClientListener() {
			@Override
			public void onRequestDone(Object response) {
				GetVideoEventImageResponse resp = (GetVideoEventImageResponse) response;
				TASError.TASErrorCode result = resp.GetVideoEventImageResult.code;
				if (result != TASError.TASErrorCode.ASNoError) {
					// Failures here report the event's CameraID, not -1 as the event lookup does.
					listener.didFailOperation(videoEvent.CameraID, null, result);
					return;
				}
				Bitmap bitmap = decodeBase64(resp.Image);
				if (bitmap == null) {
					listener.didFailOperation(videoEvent.CameraID, null, null);
					return;
				}
				// The soft reference lets the garbage collector drop bitmaps under memory
				// pressure, so a listener's get() may return null.
				images.add(new Pair<Integer, SoftReference<Bitmap>>(imageIndex, new SoftReference<Bitmap>(bitmap)));
				// A copy, since the listener reads it later on its own thread while this list grows.
				listener.didReciveNewImages(new ArrayList<Pair<Integer, SoftReference<Bitmap>>>(images));
				// Sends the next request and returns; the chain continues in the next callback
				// rather than growing the stack.
				requestImage(videoEvent, imageIndex + 1, images);
			}

			@Override
			public void onRequestFaild(String errorMessage) {
				listener.didFailOperation(videoEvent.CameraID, errorMessage, null);
			}
		});
	}

	public static int numberOfImagesInEvent(VideoEvent videoEvent) {
		// A null event counts as having no images.
		return videoEvent == null ? 0 : videoEvent.NumOfImages;
	}

	public static String getLiveViewUrl(int camId) {
		// Null for an unknown camera ID; the two helpers below behave the same way.
		TCPCamera camera = RGSystem.getInstance().getIPCamera(camId);
		return camera == null ? null : camera.LiveViewURL;
	}

	public static String getCameraUsername(int camId) {
		TCPCamera camera = RGSystem.getInstance().getIPCamera(camId);
		return camera == null ? null : camera.UserName;
	}

	public static String getCameraPassword(int camId) {
		TCPCamera camera = RGSystem.getInstance().getIPCamera(camId);
		return camera == null ? null : camera.Password;
	}

	/**
	 * Stores the bitmap as a JPEG in the gallery's Pictures/folderName: through the media store from
	 * Android 10, as a file in the public pictures directory before (needs WRITE_EXTERNAL_STORAGE).
	 */
	public static boolean saveImageToGallery(Context context, Bitmap bitmap, String folderName) {
		String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				ContentResolver resolver = context.getContentResolver();
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				// For folderName "MyApp" this is "Pictures/MyApp", which is what the camera test
				// checks against the app name.
				values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folderName);
				Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					return false;
				}
				OutputStream out = resolver.openOutputStream(uri);
				if (out == null) {
					return false;
				}
				// JPEG at quality 90; the compress result is what the method returns, false when
				// encoding fails.
				boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				return written;
			}

			File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
			// Creates any missing folders; an existing folder is reused.
			if (!folder.isDirectory() && !folder.mkdirs()) {
				return false;
			}
			File file = new File(folder, fileName);
			FileOutputStream out = new FileOutputStream(file);
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			if (written) {
				ContentValues values = new ContentValues();
				// Registers the written file with the media store by its path so it shows in the
				// gallery; the insert result does not change the return value.
				values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			return written;
		} catch (Exception e) {
			// Any exception on either path is logged and reported as false.
			Log.d(TAG, "saveImageToGallery: " + e);
			return false;
		}
	}

	/**
	 * Returns the connection unopened; the caller reads the response and must disconnect it.
	 */
	static HttpURLConnection openConnection(String url, String username, String password) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		// Basic auth is added only when a username is set; a null password becomes empty, so user
		// "admin" sends "admin:". NO_WRAP keeps the header value on one line.
		if (username != null) {
			String credentials = username + ":" + (password == null ? "" : password);
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
		}
		return connection;
	}

	/**
	 * Null input gives null, and so does data that is not an image, since decodeByteArray returns
	 * null then; callers report both as a failure.
	 */
	private static Bitmap decodeBase64(String image) {
		if (image == null) {
			return null;
		}
		// trim drops whitespace around the text before decoding.
		byte[] bytes = Base64.decode(image.trim(), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
