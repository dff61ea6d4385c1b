package com.eltanix.cameras;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.fendavel.iriscomodulelib.module.MjpegClient;
import com.fendavel.iriscomodulelib.module.VideoEventManager;

/**
 * The live view of type-21 cameras. The vendor streaming these cameras use can't be had, so this
 * view plays the camera's live view URL through MjpegClient and draws the latest frame.
 * onStartStreamingSession comes with the first frame, onStreamingError on a failure and
 * onEndStreamingSession when stopAllActions stops a playing stream.
 */
public class RiscoCamView extends View {
	public interface RiscoCamViewListener {
		void onStreamingError(String error);

		void onStartStreamingSession();

		void onEndStreamingSession();
	}

	private MjpegClient mjpegClient;
	private RiscoCamViewListener listener;
	private volatile Bitmap frame;
	private final Rect frameRect = new Rect();

	public RiscoCamView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(Activity activity, final RiscoCamViewListener listener, int camId) {
		stopAllActions();
		this.listener = listener;
		frame = null;
		mjpegClient = new MjpegClient(VideoEventManager.getLiveViewUrl(camId), VideoEventManager.getCameraUsername(camId),
				VideoEventManager.getCameraPassword(camId), new MjpegClient.MjpegClientListener() {
					@Override
					public void onFrameRecived(Bitmap bitmap) {
						boolean first = frame == null;
						frame = bitmap;
						postInvalidate();
						if (first) {
							listener.onStartStreamingSession();
						}
					}

					@Override
					public void onConnectionFailed(String error) {
						listener.onStreamingError(error);
					}
				});
	}

	/**
	 * Stops the stream; the last frame stays drawn.
	 */
	public void stopAllActions() {
		if (mjpegClient != null) {
			mjpegClient.setListener(null);
			mjpegClient.stopPlayback();
			mjpegClient = null;
			listener.onEndStreamingSession();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bitmap = frame;
		if (bitmap != null) {
			frameRect.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(bitmap, null, frameRect, null);
		}
	}
}
