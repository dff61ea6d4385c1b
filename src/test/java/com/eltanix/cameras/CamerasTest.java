/*
 * Drives the camera screens under Robolectric against the test service. openCamera logs in as
 * demo, opens the cameras list, taps the named row and builds CameraActivity from the intent that
 * row started. openEvent builds the same activity in event-log mode for the last alarm event
 * loaded at login. The tests cover a PIR snapshot, IP live view with a kept still and saving, the
 * live view of another camera kind, an unreachable camera, event thumbnails including a recreated
 * screen, and an event with no images. shown and loading read the image view and the progress
 * layout.
 */
package com.eltanix.cameras;

import static com.eltanix.TestSupport.login;
import static com.eltanix.TestSupport.resetService;
import static com.eltanix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eltanix.R;
import com.eltanix.wurequest.client.TCPLogRecord;
import com.fendavel.iriscomodulelib.module.RGSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CamerasTest {

	/**
	 * Logs in as demo, opens the cameras list and taps the row of the camera with that name.
	 */
	private static CameraActivity openCamera(String name) {
		resetService();
		login("demo", "demo1234", "1234");
		// Marks the PIN as just entered in RGSystem before the camera screens are built.
		RGSystem.getInstance().updatePINCodeEnterTime();
		CamerasActivity list = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.listViewCameras);
		// The demo account's list fills asynchronously and ends with four cameras.
		waitFor(() -> listView.getAdapter().getCount() == 4);
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// Rows are matched by the item's toString; if no name matches, no activity starts and
			// the next line fails on a null intent.
			if (name.equals(listView.getAdapter().getItem(i).toString())) {
				shadowOf(listView).performItemClick(i);
			}
		}
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(CameraActivity.CameraScreenType.CAMERA_TYPE, intent.getSerializableExtra("cameraScreenType"));
		return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
	}

	private static Bitmap shown(CameraActivity camera) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) camera.findViewById(R.id.CameraImageView)).getDrawable();
		// Null while the image view has no drawable yet.
		return drawable == null ? null : drawable.getBitmap();
	}

	private static boolean loading(CameraActivity camera) {
		return camera.findViewById(R.id.linearLayoutProgressBar).getVisibility() == View.VISIBLE;
	}

	@Test
	public void listShowsCamerasAndPirCameraTakesImage() {
		CameraActivity camera = openCamera("Garden PIR camera");
		assertEquals("Garden PIR camera", ((TextView) camera.findViewById(R.id.textViewEventAndTime)).getText().toString());
		assertEquals(View.GONE, camera.findViewById(R.id.imageButtonLive).getVisibility());
		camera.findViewById(R.id.imageButtonTakeImage).performClick();
		// The progress layout shows at once on click, before the looper is idled.
		assertTrue(loading(camera));
		// The battery message appears for a PIR camera picture.
		assertEquals(View.VISIBLE, camera.findViewById(R.id.textViewCunsumingBatteryMessage).getVisibility());
		waitFor(() -> !loading(camera));
		assertNotNull(shown(camera));
		assertTrue(camera.findViewById(R.id.buttonSaveImage).isEnabled());
		assertTrue(camera.findViewById(R.id.imageButtonTakeImage).isEnabled());
	}

	@Test
	public void ipLiveViewShowsFramesTakeImageKeepsFrameAndSaves() throws InterruptedException {
		CameraActivity camera = openCamera("Front porch");
		camera.findViewById(R.id.imageButtonLive).performClick();
		assertFalse(camera.findViewById(R.id.imageButtonLive).isEnabled());
		waitFor(() -> shown(camera) != null);
		Bitmap first = shown(camera);
		// A different bitmap object proves that frames keep arriving.
		waitFor(() -> shown(camera) != first);

		camera.findViewById(R.id.imageButtonTakeImage).performClick();
		// Runs the posted work from the click; the frame shown 500 ms later is the same object, so
		// live view stopped and kept its last frame.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap kept = shown(camera);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(kept, shown(camera));
		assertTrue(camera.findViewById(R.id.imageButtonLive).isEnabled());

		camera.findViewById(R.id.buttonSaveImage).performClick();
		assertEquals(camera.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
		// On Android 10 and later the save goes through the media store, so the first insert
		// carries RELATIVE_PATH; the older path inserts a DATA path instead.
		ShadowContentResolver.InsertStatement insert = shadowOf(camera.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		assertEquals("Pictures/" + camera.getString(R.string.app_name), insert.getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
	}

	@Test
	public void type21LiveViewPlaysInRiscoCamView() {
		CameraActivity camera = openCamera("Backyard");
		camera.findViewById(R.id.imageButtonLive).performClick();
		// This camera's live view plays in its own view instead of the image view.
		assertEquals(View.VISIBLE, camera.findViewById(R.id.RiscoCamView).getVisibility());
		waitFor(() -> !loading(camera));
		camera.findViewById(R.id.imageButtonTakeImage).performClick();
		// Taking a picture hides that view; the still then appears in the image view.
		assertEquals(View.GONE, camera.findViewById(R.id.RiscoCamView).getVisibility());
		waitFor(() -> shown(camera) != null);
	}

	@Test
	public void unreachableCameraShowsFailureAndGivesButtonsBack() {
		CameraActivity camera = openCamera("Garage (unreachable)");
		camera.findViewById(R.id.imageButtonLive).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The camera's HTTP status 503 appears in the alert message.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("503"));
		assertFalse(loading(camera));
		assertTrue(camera.findViewById(R.id.imageButtonLive).isEnabled());
		assertTrue(camera.findViewById(R.id.imageButtonTakeImage).isEnabled());
	}

	private static ActivityController<CameraActivity> openEvent(String user, String password, String pin) {
		resetService();
		login(user, password, pin);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
		intent.putExtra("cameraScreenType", CameraActivity.CameraScreenType.EVENT_LOG_TYPE);
		// Uses the ViUID of the last alarm event loaded at login.
		intent.putExtra("logRecordViUID", RGSystem.getInstance().getLastAlarmEvent().ViUID);
		return Robolectric.buildActivity(CameraActivity.class, intent).setup();
	}

	@Test
	public void eventImagesShowAsThumbnailsAndTappedOneShowsLarge() {
		ActivityController<CameraActivity> controller = openEvent("demo", "demo1234", "1234");
		CameraActivity camera = controller.get();
		LinearLayout stripe = (LinearLayout) camera.findViewById(R.id.linearLayoutThumbnailsStripe);
		TextView count = (TextView) camera.findViewById(R.id.textViewImageTakenTime);
		// Three thumbnails and a counter ending "1/3" mean every image arrived and the first is
		// selected.
		waitFor(() -> stripe.getChildCount() == 3 && count.getText().toString().endsWith("1/3"));
		TCPLogRecord alarm = RGSystem.getInstance().getLastAlarmEvent();
		// The counter is the alarm time as "MMM dd, yyyy hh:mm", two spaces, then position/total.
		assertEquals(DateFormat.format("MMM dd, yyyy hh:mm", alarm.LogTime) + "  1/3", count.getText().toString());
		assertEquals(alarm.EventName, ((TextView) camera.findViewById(R.id.textViewEventAndTime)).getText().toString());
		assertTrue(camera.findViewById(R.id.buttonSaveImage).isEnabled());

		CameraImageThumbnails third = (CameraImageThumbnails) stripe.getChildAt(2).findViewById(R.id.cameraImageThumbnail);
		third.performClick();
		assertTrue(count.getText().toString().endsWith("3/3"));
		assertTrue(third.isSelected());
		assertFalse(stripe.getChildAt(0).findViewById(R.id.cameraImageThumbnail).isSelected());
		// assertSame proves the large view shows the thumbnail's own bitmap object.
		assertSame(((BitmapDrawable) third.getDrawable()).getBitmap(), shown(camera));

		// A rotation recreates the screen for the same event.
		CameraActivity rotated = controller.recreate().get();
		assertEquals(alarm.EventName, ((TextView) rotated.findViewById(R.id.textViewEventAndTime)).getText().toString());
		LinearLayout rotatedStripe = (LinearLayout) rotated.findViewById(R.id.linearLayoutThumbnailsStripe);
		waitFor(() -> rotatedStripe.getChildCount() == 3);
	}

	@Test
	public void eventWithoutImagesSaysSo() {
		CameraActivity camera = openEvent("home", "home1234", "4321").get();
		waitFor(() -> !loading(camera));
		// The home account's last alarm event has no images: a toast says so and the stripe stays
		// empty.
		assertEquals(camera.getString(R.string.no_images_to_show), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((LinearLayout) camera.findViewById(R.id.linearLayoutThumbnailsStripe)).getChildCount());
	}
}
