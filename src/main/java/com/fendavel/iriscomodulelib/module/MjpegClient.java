package com.fendavel.iriscomodulelib.module;

import android.graphics.Bitmap;

// SKELETON: to be completed (issue 8).
public class MjpegClient {
	public interface MjpegClientListener {
		void onFrameRecived(Bitmap bitmap);

		void onConnectionFailed(String error);
	}

	public MjpegClient(String url, String username, String password, MjpegClientListener listener) {
	}

	public void setListener(MjpegClientListener listener) {
	}

	public void stopPlayback() {
	}
}
