package com.eltanix.cameras;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.eltanix.R;

/**
 * A thumbnail of an event image: knows its image's index and shows its selected state as its
 * border (the background around the padded image).
 */
public class CameraImageThumbnails extends ImageView {
	private int imageNum;

	public CameraImageThumbnails(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.cameras_border_unselected);
	}

	public void setImageNum(int imageNum) {
		this.imageNum = imageNum;
	}

	public int getImageNum() {
		return imageNum;
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		setBackgroundResource(selected ? R.drawable.cameras_border_selected : R.drawable.cameras_border_unselected);
	}
}
