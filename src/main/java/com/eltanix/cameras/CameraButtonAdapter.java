/*
 * Reuses ArrayAdapter's row building for CameraViewModel items and then gives each row's button a
 * camera icon.
 */
package com.eltanix.cameras;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import com.eltanix.R;

import java.util.List;

public class CameraButtonAdapter
	extends ArrayAdapter<CameraViewModel>
{
	private static final String TAG = "CameraButtonAdapter";

	public CameraButtonAdapter(Context context, int resource, int textViewResourceId, List<CameraViewModel> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates the layout resource and fills the text view with the item's
		// string form.
		View view = super.getView(position, convertView, parent);
		if (view == null) {
			Log.d(TAG, "getView failed to instantiate cameras_item");
		} else {
			ImageButton btn = (ImageButton) view.findViewById(R.id.btn_camera);
			btn.setImageResource(android.R.drawable.ic_menu_camera);

			// The button is stored as the row's tag so callers can reach it without another
			// lookup.
			view.setTag(btn);
		}
		return view;
	}
}
