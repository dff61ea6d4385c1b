package com.eltanix.home;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.eltanix.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchHomeProbe {
	@Test
	public void probe() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		System.out.println("P1");
		LinearLayout row = (LinearLayout) a.getLayoutInflater().inflate(R.layout.home_partition_item_view, null);
		System.out.println("P2");
		((RelativeLayout) row.findViewById(R.id.partition_back_layout)).setBackgroundColor(0x8FFF0000);
		System.out.println("P3");
		row.findViewById(R.id.separator).setVisibility(View.VISIBLE);
		((android.widget.ImageView) row.findViewById(R.id.partition_item_status_image)).setImageResource(R.drawable.disarm);
		System.out.println("P4");
		((android.widget.TextView) row.findViewById(R.id.partition_item_title)).setText("x");
		System.out.println("P5");
		((LinearLayout) a.getWindow().getDecorView().findViewById(android.R.id.content)).getClass();
	}
}
