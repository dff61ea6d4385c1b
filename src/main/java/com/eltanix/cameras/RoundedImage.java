package com.eltanix.cameras;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of an event image row.
 */
public class RoundedImage extends ImageView {
	public RoundedImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
