package com.fendavel.iriscomodulelib.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.eltanix.wurequest.client.TASError;
import com.eltanix.wurequest.client.VideoEvent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

// SKELETON: to be completed (issues 8 and 9).
public class VideoEventManager {
	public interface VideoEventListener {
		void didReciveNewImages(ArrayList<Pair<Integer, SoftReference<Bitmap>>> images);

		void didGetVideoEvent(VideoEvent videoEvent);

		void didFinishSnapshot(int cameraId, Bitmap bitmap);

		void didFinishOperation();

		void didFindCameraInfo(int camId);

		void didFailOperation(int cameraId, String error, TASError.TASErrorCode errorCode);
	}

	public VideoEventManager(VideoEventListener listener) {
	}

	public void takeImageWithCamera(int camId) {
	}

	public void getVideoEvent(String viUID) {
	}

	public void getImagesForEvent(VideoEvent videoEvent) {
	}

	public static int numberOfImagesInEvent(VideoEvent videoEvent) {
		return 0;
	}

	public static String getLiveViewUrl(int camId) {
		return null;
	}

	public static String getCameraUsername(int camId) {
		return null;
	}

	public static String getCameraPassword(int camId) {
		return null;
	}

	public static boolean saveImageToGallery(Context context, Bitmap bitmap, String folderName) {
		return false;
	}
}
