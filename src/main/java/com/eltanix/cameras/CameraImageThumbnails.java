package com.eltanix.cameras;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

// SKELETON: to be completed (issue 9).
public class CameraImageThumbnails extends ImageView {
	public CameraImageThumbnails(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageNum(int imageNum) {
	}

	public int getImageNum() {
		return 0;
	}
}
