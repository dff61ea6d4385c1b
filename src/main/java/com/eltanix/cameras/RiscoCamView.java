package com.eltanix.cameras;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: to be completed (issue 8).
public class RiscoCamView extends View {
	public interface RiscoCamViewListener {
		void onStreamingError(String error);

		void onStartStreamingSession();

		void onEndStreamingSession();
	}

	public RiscoCamView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(Activity activity, RiscoCamViewListener listener, int camId) {
	}

	public void stopAllActions() {
	}
}
