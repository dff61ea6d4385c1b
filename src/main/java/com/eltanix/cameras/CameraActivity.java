/*
 * Shows camera images in two modes, chosen by the screen type passed in the intent or restored
 * after recreation. In event log mode it fetches a video event by its id through VideoEventManager
 * and fills a thumbnail stripe as images arrive. In camera mode it resolves a PIR zone or an IP
 * camera from the camera id and takes snapshots on request. For IP cameras it also streams live
 * view, either through an MjpegClient or through RiscoCamView. Manager, client and view callbacks
 * update the UI with runOnUiThread, and the isVideoStearmingRunning flag tells pause, back,
 * destroy and snapshot handling whether a stream must be stopped first.
 */
package com.eltanix.cameras;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltanix.GeneralFunction;
import com.eltanix.HomeguardActivity;
import com.eltanix.IPinCodeAuthorization;
import com.eltanix.PinCodeAlertDialog;
import com.eltanix.R;
import com.eltanix.settings.SettingsActivity;
import com.eltanix.wurequest.client.TASError;
import com.eltanix.wurequest.client.TCPCamera;
import com.eltanix.wurequest.client.TCPLogRecord;
import com.eltanix.wurequest.client.TCPZone;
import com.eltanix.wurequest.client.VideoEvent;
import com.fendavel.iriscomodulelib.module.MjpegClient;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.module.RGUser;
import com.fendavel.iriscomodulelib.module.VideoEventManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Implements RiscoCamViewListener so the live view of type-21 cameras can report session start,
 * end and errors back to this screen.
 */
public class CameraActivity extends HomeguardActivity implements RiscoCamView.RiscoCamViewListener
{
	/**
	 * Key for the event id, used both as an intent extra and as a saved-state entry;
	 * onSaveInstanceState always copies it from the intent, not from a restored bundle.
	 */
	private static final String LOG_RECORD_VIUID = "logRecordViUID";
	/**
	 * Package-visible key for the camera id; a missing intent extra gives -1, while a restored
	 * bundle without it gives 0.
	 */
	static final String CAMERA_ID = "camId";
	static final String CAMERA_SCREEN_TYPE = "cameraScreenType";
	
	/**
	 * Set to the size of the latest image list on each batch and used as the total in the
	 * "n/total" counter.
	 */
	private int numOfThumbnails = 0;
	/**
	 * Zero-based index of the selected thumbnail; the counter shows it plus one.
	 */
	private int currentThumbnailIndex = 0;
	
	/**
	 * Assigned only when the inherited data check in onCreate passes; callbacks cast it back to
	 * CameraActivity to reach runOnUiThread and isFinishing.
	 */
	private Context context;
	
	//views
	private ImageView cameraImageView;
	/**
	 * Created in initSaveImageButton as the last step of initAll, and disabled until an image is
	 * shown.
	 */
	private Button buttonSaveImage;
	/**
	 * Parent frame of the camera image; the loading and battery-message helpers look their child
	 * views up inside it.
	 */
	private FrameLayout frameLayoutCameraView;
	/**
	 * Holds one inflated thumbnail frame per received image, in arrival order, so child i is the
	 * thumbnail with index i.
	 */
	private LinearLayout linearLayoutThumbnailsStripe;
	/**
	 * Hidden by default in this code and made visible only while a type-21 camera streams; it then
	 * replaces cameraImageView.
	 */
	private RiscoCamView riscoCamView;
	/**
	 * In event log mode shows the event date followed by the "n/total" image counter.
	 */
	private TextView textViewImageTakenTime;
	private TextView textViewThumbnailNumber;
	
	//bitmaps
	private Bitmap bitmapOfCameraImageView;
	
	//float num
	float cameraImageWidth, thumbnailWidth;
	
	//buttons
	private ImageButton imageButtonTakeImage;
	/**
	 * Stays null unless the screen is an IP camera, which is why setEnabledUpperButtons checks it
	 * for null.
	 */
	private ImageButton imageButtonLiveView;
	
	//models
	private TCPZone pirCamZone;
	/**
	 * Field form of the event record; initAll declares a local of the same name, so this field is
	 * not assigned there.
	 */
	private TCPLogRecord logRecord;
	
	//camera id, video event manager and live view client
	private int camId;
	private TCPCamera ipCamera;
	/**
	 * Set up once in initAll and set to null in onDestroy; didGetVideoEvent checks for that null.
	 */
	private VideoEventManager videoEventManager;
	/**
	 * At most one live MJPEG client at a time; each stop path detaches its listener, stops
	 * playback and sets it to null so the next live view builds a fresh one.
	 */
	private MjpegClient mjpegClient;
	/**
	 * True while a stream is active, or, for type-21 cameras, from the moment one is requested;
	 * pause, back and takeImage read it to decide whether to stop streaming first.
	 */
	private boolean isVideoStearmingRunning;
	/**
	 * Set when live view is requested and reset for IP cameras in initAll.
	 */
	private boolean isVideoStearmingCalled;

	//cams data
	private CameraScreenType cameraScreenType;
	private CameraType cameraType;
	
	//time
	private CharSequence eventDateAndTime;
	
	/**
	 * Chosen from the camera id in setCameraType: ids below 1000 are PIR zones and all others are
	 * IP cameras.
	 */
	public static enum CameraType {IP_CAM_TYPE, PIR_CAM_TYPE};
	/**
	 * Picks the setup path in initAll; only EVENT_LOG_TYPE and CAMERA_TYPE have a branch there.
	 */
	public static enum CameraScreenType {CAMERA_TYPE, EVENT_LOG_TYPE, ALARM_TYPE};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d("CameraActivity", "onCreate");
		
		// Views and state are set up only when the inherited check returns true; otherwise context
		// and every view field stay unset.
		if(checkIfDataDoesNotExistAndGoBackToLastActivity())
		{
			context = this;
			setContentView(R.layout.camera_layout);
			initAll(savedInstanceState);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Closes the screen on return if a user instance exists but can no longer log in; with no
		// instance the screen stays open.
		if(RGUser.getInstance () != null && !RGUser.getInstance().canLogin())
		{
			finish();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("CameraActivity", "onPause");
		
		// Stops any running stream when the screen leaves the foreground, so the MJPEG client or
		// RiscoCamView does not keep receiving frames in the background.
		if(isVideoStearmingRunning)
		{
			stopPlayingVideo();
		}
	}

	/**
	 * Keeps the screen type, camera id and event id for the screen that a rotation recreates.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable(CAMERA_SCREEN_TYPE, cameraScreenType);
		outState.putInt(CAMERA_ID, camId);
		outState.putString(LOG_RECORD_VIUID, getIntent().getStringExtra(LOG_RECORD_VIUID));
	}

	/**
	 * Order matters here: views come first because the size calculation needs cameraImageView, and
	 * the manager must exist before showThumbnails or takeImage call it.
	 */
	private void initAll(Bundle savedInstanceState) 
	{
		Log.d("CameraActivity", "initAll");
		initViews();
		initVideoEventManager();
		setCameraScreenType(savedInstanceState);
		
		if(cameraScreenType == null)
		{
			Log.d("cameraScreenType", "cameraScreenType == null");
		}
		else
		{
			Log.d("cameraScreenType", "cameraScreenType: " + cameraScreenType.toString());
		}
		
		if(savedInstanceState == null)
		{
			Log.d("CameraActivity", "savedInstanceState = null");
		}
		else
		{
			Log.d("CameraActivity", "savedInstanceState != null");
		}
		
		if(cameraScreenType == CameraScreenType.EVENT_LOG_TYPE) 
		{
			//event log camera screen: get all images for the chosen event and show them
			String eventId = getEventId(savedInstanceState);
			
			if(eventId == null)
			{
				Log.d("CameraActivity", "eventId = null");
			}
			else
			{
				Log.d("CameraActivity", "eventId != null");
			}
			
			// The record is read from the event id and used at once for the title and the date, so
			// a missing record fails here.
			TCPLogRecord logRecord = GeneralFunction.getEventByEventId(eventId);
			
			//set title name and text view that shows the event date-time
			setLoadingCameraImageViewText(getString(R.string.LoadingImagesMsg));
			setLoadingCameraImageViewVisibility(View.VISIBLE);
			setTitleName(logRecord.EventName);
			textViewImageTakenTime.setVisibility(View.VISIBLE);
			// Formats the event time in 12-hour form and stores it; updateTextViewThumbnailsNum
			// puts it in front of the counter each time it runs.
			eventDateAndTime = DateFormat.format("MMM dd, yyyy hh:mm", logRecord.LogTime);
			// Starts the asynchronous fetch; results come back through didGetVideoEvent, then
			// didReciveNewImages once per image batch.
			showThumbnails(eventId);
			
		} 
		else if(cameraScreenType == CameraScreenType.CAMERA_TYPE) 
		{
			//cameras screen
			setCameraType(savedInstanceState);
			// Needs cameraType and camId, both set by the setCameraType call just above.
			initCameraData();
			// The title comes from the zone name for PIR cameras and from the IP camera name
			// otherwise.
			setTitleName(cameraType == CameraType.PIR_CAM_TYPE ? pirCamZone.Name : ipCamera.Name);
			setTakeImageButton();
			
			if(cameraType == CameraType.IP_CAM_TYPE)
			{
				// Both streaming flags start cleared so a new screen never begins in the streaming
				// state.
				isVideoStearmingCalled = false;
				isVideoStearmingRunning = false;
				setLiveViewButton();
			}
		}
		
		// Runs for every screen type; the button stays disabled until a frame, snapshot or first
		// thumbnail enables it.
		initSaveImageButton();
	}

	/**
	 * Prefers the restored bundle and falls back to the intent extra when the screen is created
	 * fresh.
	 */
	private String getEventId(Bundle savedInstanceState) 
	{
		String eventId;
		
		if(savedInstanceState != null)
		{
			Log.d("CameraActivity", "getEventId, savedInstanceState.getString(LOG_RECORD_VIUID) ");
			eventId = savedInstanceState.getString(LOG_RECORD_VIUID);
		}
		else
		{
			Log.d("CameraActivity", "getEventId, getIntent().getStringExtra(LOG_RECORD_VIUID) ");
			eventId = getIntent().getStringExtra(LOG_RECORD_VIUID);	
		}
		Log.d("CameraActivity", "getEventId, eventId = " + eventId);
		return eventId;
	}
	
	/**
	 * Reads the screen type from the bundle after recreation and from the intent otherwise; if
	 * neither holds it, the value is null and initAll runs neither setup branch.
	 */
	private void setCameraScreenType(Bundle savedInstanceState)
	{
		if(savedInstanceState != null)
		{
			cameraScreenType = (CameraScreenType) savedInstanceState.getSerializable(CAMERA_SCREEN_TYPE); 
		}
		else
		{
			cameraScreenType = (CameraScreenType) getIntent().getSerializableExtra(CAMERA_SCREEN_TYPE);
		}
	}
	
	/**
	 * A fresh intent without the extra yields -1, which is below 1000 and so counts as a PIR zone.
	 */
	private void setCameraId(Bundle savedInstanceState)
	{
		if(savedInstanceState != null)
		{
			camId = savedInstanceState.getInt(CAMERA_ID);
		}
		else
		{
			camId = getIntent().getIntExtra(CAMERA_ID, -1);
		}
	}
	
	private void initMjpegClient()
	{
		Log.d("initMjpegClient", "initMjpegClient");
		String strUrl = VideoEventManager.getLiveViewUrl(camId);
		Uri uri = Uri.parse(strUrl);
		String strUri = uri.getScheme();
		Log.d("initMjpegClient", "strUri: " + strUri);
		
		if(strUri.equals("http") || strUri.equals("https"))
		{
			Log.d("initMjpegClient", "2");
			
			String username = VideoEventManager.getCameraUsername(camId);
			String password = VideoEventManager.getCameraPassword(camId);
			// Set before any frame arrives so pause, back and takeImage treat the stream as
			// running while it connects.
			isVideoStearmingRunning = true;
			Log.d("initMjpegClient", "3");
			
			// An existing client is kept as it is, so a second call while a stream is active
			// creates nothing new.
			if(mjpegClient == null)
			{
				Log.d("initMjpegClient", "mjpegClient == null");
				mjpegClient  = new MjpegClient(strUrl, username, password, new MjpegClient.MjpegClientListener() {
					
					@Override
					public void onFrameRecived(final Bitmap bitmap) 
					{
						Log.d("onFrameRecived", "onFrameRecived");
						Log.d("onFrameRecived", "mjpegClient: " + mjpegClient.hashCode());
						// Each frame re-marks streaming as running, then on the UI thread enables
						// saving and take-image and hides the loading overlay; live view stays
						// disabled until the stream stops.
						isVideoStearmingRunning = true;
						
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								buttonSaveImage.setClickable(true);
								buttonSaveImage.setEnabled(true);
								
								setLoadingCameraImageViewVisibility(View.GONE);
								setEnabledImageButtonTakeImage(true);
								if(bitmap != null)
								{
									cameraImageView.setImageBitmap(bitmap);
								}
							}
						});
					}

					@Override
					public void onConnectionFailed(final String error) 
					{
						Log.d("initMjpegClient", "onConnectionFailed: " + error);
						
						if(mjpegClient == null)
						{
							Log.d("onConnectionFailed", "mjpegClient == null ");
						}
						else
						{
							// The listener is detached before stopping so no further callbacks
							// arrive, and the field is cleared so the next live view builds a new
							// client.
							isVideoStearmingRunning = false;
							Log.d("onConnectionFailed", "mjpegClient: " + mjpegClient.hashCode());
							mjpegClient.setListener(null);
							mjpegClient.stopPlayback();
							mjpegClient = null;
							
							runOnUiThread(new Runnable()
							{
								@Override
								public void run() 
								{
									setEnabledUpperButtons(true);
									setLoadingCameraImageViewVisibility(View.GONE);
									
									// The dialog is skipped once the activity is finishing, since
									// a dialog cannot be shown on a window that is closing.
									if(!((CameraActivity)context).isFinishing())
									{
										showFailureDialog(context.getString(R.string.ConnectionErrorAlertTitle) + ": " + error);
									}
								}
							});
						}
					}
				});
				Log.d("initMjpegClient", "mjpegClient: " + mjpegClient.hashCode());
			}
			else
			{
				Log.d("initMjpegClient", "mjpegClient != null");
				Log.d("initMjpegClient", "mjpegClient: " + mjpegClient.hashCode());
			}
		}
		else
		{
			Log.d("initMjpegClient", "5");
			setEnabledUpperButtons(true);
			setLoadingCameraImageViewVisibility(View.GONE);
		}
	}

	/**
	 * For example, camId 5 gives PIR_CAM_TYPE and camId 1005 gives IP_CAM_TYPE.
	 */
	private void setCameraType(Bundle savedInstanceState) 
	{
		setCameraId(savedInstanceState);
		cameraType = camId < 1000 ? CameraType.PIR_CAM_TYPE : CameraType.IP_CAM_TYPE;
	}

	private void initCameraData() 
	{
		Log.d("initCameraData", "camId: " + String.valueOf(camId));
		
		if (cameraType == CameraType.PIR_CAM_TYPE) 
		{
			Log.d("initCameraData", " pir ccam");
			pirCamZone = RGSystem.getInstance().getZone(camId);
		} 
		else if(cameraType == CameraType.IP_CAM_TYPE)
		{
			Log.d("initCameraData", " ip camm");
			ipCamera =  RGSystem.getInstance().getIPCamera(camId);
		}
	}

	private void setTitleName(String title) 
	{
		((TextView) findViewById(R.id.textViewEventAndTime)).setText(title);
	}

	/**
	 * Cameras of type 21 stream through RiscoCamView and every other type goes through the MJPEG
	 * client.
	 */
	private void liveView() 
	{
		if(ipCamera.Type != 21)
		{
			Log.d("onClick", "ipCamera.Type != 21");
			// Both upper buttons and the save button are turned off until the first frame arrives,
			// the connection fails or the stream is stopped.
			setEnabledUpperButtons(false);
			buttonSaveImage.setClickable(false);
			buttonSaveImage.setEnabled(false);
			isVideoStearmingCalled = true;
			setLoadingCameraImageViewText(getString(R.string.ApplicationStartConnectingToServerMessageCameraImageButtonLoadingText));
			setLoadingCameraImageViewVisibility(View.VISIBLE);
			initMjpegClient();
		}
		else
		{
			Log.d("onClick", "ipCamera.Type == 21");
			isVideoStearmingCalled = true;
			// This path marks streaming as running at once and disables only live view, so
			// take-image stays usable to stop the stream and request a snapshot.
			isVideoStearmingRunning = true;
			setLoadingCameraImageViewText(getString(R.string.ApplicationStartConnectingToServerMessageCameraImageButtonLoadingText));
			setLoadingCameraImageViewVisibility(View.VISIBLE);
			setEnabledImageButtonLiveView(false);
			buttonSaveImage.setClickable(false);
			buttonSaveImage.setEnabled(false);
			
			// Registers this activity as the listener, so session start, end and errors arrive in
			// the three listener methods at the end of the class.
			riscoCamView.initialize((Activity) context, this, camId);
			riscoCamView.setVisibility(View.VISIBLE);
			cameraImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * When a stream is running it stops it instead of requesting a new snapshot for MJPEG, so the
	 * last frame stays as the image; the RiscoCamView path switches back to the image view and
	 * requests a snapshot. Without a stream it shows the loading text and requests a snapshot,
	 * whose result arrives in didFinishSnapshot or didFailOperation.
	 */
	private void takeImage() 
	{
		setEnabledUpperButtons(false);
		Log.d("onClick", "takeImage: isVideoStearmingRunning: " + String.valueOf(isVideoStearmingRunning));
		
		if(isVideoStearmingRunning)
		{
			if(mjpegClient != null)
			{
				Log.d("takeImage", "mjpegClient: " + mjpegClient.hashCode());
				mjpegClient.stopPlayback();
				mjpegClient.setListener(null);
				mjpegClient = null;
				setEnabledUpperButtons(true);
				buttonSaveImage.setClickable(true);
				buttonSaveImage.setEnabled(true);
			}
			else if(riscoCamView != null)
			{
				Log.d("takeImage", "riscoCamView != null");
				riscoCamView.stopAllActions();
				isVideoStearmingRunning = false;
				riscoCamView.setVisibility(View.GONE);
				cameraImageView.setVisibility(View.VISIBLE);
				videoEventManager.takeImageWithCamera(camId);
			}
			// Cleared in every streaming case, including when neither client nor view is present.
			isVideoStearmingRunning = false;
		} 
		else 
		{
			setLoadingCameraImageViewText(getString(R.string.taking_image));
			setLoadingCameraImageViewVisibility(View.VISIBLE);
			Log.d("takeImage", "videoEventManager: " + videoEventManager.hashCode());
			videoEventManager.takeImageWithCamera(camId);
		}
	}
	
	@Override
	public void onBackPressed() 
	{
	    // The base call closes the screen; any running stream is then stopped as well.
	    super.onBackPressed();
	    
	    if(isVideoStearmingRunning)
		{
			stopPlayingVideo();
		}
	}

	/**
	 * Stops the MJPEG client if one exists, otherwise RiscoCamView; since riscoCamView is set in
	 * initViews, the second branch runs whenever no MJPEG client is present. The buttons are then
	 * re-enabled and the flag cleared.
	 */
	private void stopPlayingVideo() 
	{
		if(mjpegClient != null)
		{
			Log.d("takeImage", "mjpegClient: " + mjpegClient.hashCode());
			mjpegClient.stopPlayback();
			mjpegClient.setListener(null);
			mjpegClient = null;
		}
		else if(riscoCamView != null)
		{
			Log.d("takeImage", "riscoCamView != null");
			stopRiscoCamVideo();
		}
		setEnabledUpperButtons(true);
		buttonSaveImage.setClickable(true);
		buttonSaveImage.setEnabled(true);
		isVideoStearmingRunning = false;
	}

	private void stopRiscoCamVideo() 
	{
		isVideoStearmingRunning = false;
		riscoCamView.stopAllActions();
		riscoCamView.setVisibility(View.GONE);
		cameraImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * On click it saves whatever bitmap cameraImageView currently shows, whether a frame, a
	 * snapshot or a selected thumbnail; without a drawable or bitmap it shows a toast instead.
	 */
	private void initSaveImageButton() 
	{
		buttonSaveImage = (Button) findViewById(R.id.buttonSaveImage);
		buttonSaveImage.setClickable(false);
		buttonSaveImage.setEnabled(false);
		
		buttonSaveImage.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Log.d("onClick", "buttonSaveImage onClick");
				Drawable drawable = cameraImageView.getDrawable();
				if(drawable != null)
				{
					Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
					if(bitmap != null)
					{
						boolean isSaved;
						String folderName = getString(R.string.app_name);
						// Images go into a gallery folder named after the app name string; a false
						// result opens the failure dialog.
						isSaved = VideoEventManager.saveImageToGallery(CameraActivity.this, bitmap, folderName);
						if(isSaved)
						{
							Log.d("onClick", "isSaved " + String.valueOf(isSaved));
							Toast.makeText(CameraActivity.this, R.string.image_saved, Toast.LENGTH_SHORT).show();
						}
						else
						{
							Log.d("onClick", "isSaved: " + String.valueOf(isSaved));
							showFailureDialog(getString(R.string.image_did_not_saved));
						}
					}
					else
					{
						Toast.makeText(CameraActivity.this, R.string.no_image_to_save, Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(CameraActivity.this, R.string.no_image_to_save, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Each press asks for the PIN first when the system requires one; cancelling the PIN dialog
	 * does nothing, so no image is taken.
	 */
	private void setTakeImageButton() 
	{
		Log.d("setTakeImageButton", "setTakeImageButton ");
		imageButtonTakeImage = (ImageButton) findViewById(R.id.imageButtonTakeImage);
		imageButtonTakeImage.setVisibility(View.VISIBLE);

		imageButtonTakeImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Log.d("onClick", "setTakeImageButton onClick");
				
				if (RGSystem.getInstance().shouldEnterPinCode()) 
				{
					PinCodeAlertDialog pinCodeAlertDialog = new PinCodeAlertDialog(context, new IPinCodeAuthorization()
					{
						@Override
						public void onPinCodeAuthorizationSuccess()
						{
							takeImage();
						}

						@Override
						public void onPinCodeAuthorizationCanceled()
						{

						}
					});

					pinCodeAlertDialog.create();
				} 
				else
				{
					takeImage();
				}
			}
		});
	}

	/**
	 * Same PIN gate as take-image, but a successful press starts liveView; this button exists only
	 * for IP cameras.
	 */
	private void setLiveViewButton() 
	{
		imageButtonLiveView = (ImageButton) findViewById(R.id.imageButtonLive);
		imageButtonLiveView.setVisibility(View.VISIBLE);
		
		imageButtonLiveView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Log.d("onClick", "setLiveViewButton onClick");
				if (RGSystem.getInstance().shouldEnterPinCode()) 
				{
					PinCodeAlertDialog pinCodeAlertDialog = new PinCodeAlertDialog(context, new IPinCodeAuthorization()
					{
						@Override
						public void onPinCodeAuthorizationSuccess()
						{
							liveView();
						}

						@Override
						public void onPinCodeAuthorizationCanceled()
						{
							// Empty
						}
					});

					pinCodeAlertDialog.create();
				} 
				else
				{
					liveView();
				}
			}
		});
	}
	
	/**
	 * The null checks let this run on any screen type, since each button exists only in camera
	 * mode and live view only for IP cameras.
	 */
	private void setEnabledUpperButtons(boolean isEnable) 
	{
		if(imageButtonTakeImage != null)
		{
			setEnabledImageButtonTakeImage(isEnable);
		}
		
		if(imageButtonLiveView != null)
		{
			setEnabledImageButtonLiveView(isEnable);
		}
	}

	/**
	 * No null check here, so callers must only use it after setTakeImageButton has run.
	 */
	private void setEnabledImageButtonTakeImage(boolean isEnable) 
	{
		imageButtonTakeImage.setClickable(isEnable);
		imageButtonTakeImage.setEnabled(isEnable);
	}
	
	private void setEnabledImageButtonLiveView(boolean isEnable) 
	{
		imageButtonLiveView.setClickable(isEnable);
		imageButtonLiveView.setEnabled(isEnable);
	}
	
	/**
	 * One listener serves the event fetch, image batches, snapshots and failures; each callback
	 * that touches views posts its work with runOnUiThread.
	 */
	private void initVideoEventManager() 
	{
		videoEventManager = new VideoEventManager(new VideoEventManager.VideoEventListener() 
		{
			@Override
			public void didReciveNewImages(final ArrayList<Pair<Integer, SoftReference<Bitmap>>> images)
			{
				Log.d("videoEventManager", "didReciveNewImages");
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						//if there are images, it displays them in thumbnail stripe
						if(images != null)
						{
							// Only the last entry of the list is added; for a list of three
							// images, the third becomes thumbnail index 2 and the count becomes 3.
							addThumbnailsToThumbnailsStripe(images.get(images.size() - 1).second.get(), images.size() - 1);
							numOfThumbnails = images.size();
							
							//set first image to be highlighted and displayed in camera image
							if(images.size() - 1 == 0)
							{
								setLoadingCameraImageViewVisibility(View.GONE);
								cameraImageView.setImageBitmap(images.get(images.size() - 1).second.get());
								CameraImageThumbnails camerasImageThumbnail  = (CameraImageThumbnails) linearLayoutThumbnailsStripe.getChildAt(0).findViewById(R.id.cameraImageThumbnail);
				                camerasImageThumbnail.setSelected(true);
				                currentThumbnailIndex = 0;
				                buttonSaveImage.setEnabled(true);
							}
							updateTextViewThumbnailsNum();
						}
					}
				});
			}

			@Override
			public void didGetVideoEvent(VideoEvent videoEvent) 
			{
				Log.d("videoEventManager", "didGetVideoEvent");
				if(videoEventManager != null && videoEvent != null)
				{
					Log.d("videoEventManager", "numberOfImagesInEvent" + VideoEventManager.numberOfImagesInEvent(videoEvent));
					// An event with no images hides the loading overlay and shows a toast instead
					// of fetching images.
					if(VideoEventManager.numberOfImagesInEvent(videoEvent) > 0)
					{
						//get images for event log. method is: didReciveNewImages().
						Log.d("videoEventManager", "videoEvent) > 0");
						videoEventManager.getImagesForEvent(videoEvent);
					}
					else
					{
						((CameraActivity)context).runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
								setLoadingCameraImageViewVisibility(View.GONE);
								Toast.makeText(context, R.string.no_images_to_show, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				else if(videoEventManager == null)
				{
					Log.d("didGetVideoEvent", "*******************************");
					Log.d("didGetVideoEvent", "didGetVideoEvent, videoEventManager == null");
				}
				else if(videoEvent == null)
				{
					Log.d("didGetVideoEvent", "*******************************");
					Log.d("didGetVideoEvent", "didGetVideoEvent, videoEvent == null");
				}
			}

			@Override
			public void didFinishSnapshot(int cameraId, final Bitmap bitmap) 
			{
				Log.d("didFinishSnapshot", "didFinishSnapshot: ");
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						setLoadingCameraImageViewVisibility(View.GONE);
						
						if(bitmap != null)
						{
							cameraImageView.setImageBitmap(bitmap);
							buttonSaveImage.setClickable(true);
							buttonSaveImage.setEnabled(true);
						}
						
						//enables buttons
						if(isVideoStearmingRunning)
						{
							setEnabledImageButtonTakeImage(true);
						}
						else 
						{
							setEnabledUpperButtons(true);
						}
					}
				});
			}

			@Override
			public void didFinishOperation() 
			{
				Log.d("videoEventManager", "didFinishOperation");
			}

			@Override
			public void didFindCameraInfo(int camId)
			{
				Log.d("videoEventManager", "didFindCameraInfo");
			}

			@Override
			public void didFailOperation(int cameraId, final String error, final TASError.TASErrorCode errorCode) 
			{
				Log.d("videoEventManager", "didFailOperation");
				if(error != null)
				{
					Log.d("didFailOperation", "error: " + error);
				}
				else if(errorCode != null)
				{
					Log.d("didFailOperation", "errorCode: " + errorCode.toString());
				}
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						// The message uses the error text first, then the error code name, then a
						// generic text when both are null.
						String errorMessage = error != null ? error : errorCode != null ? errorCode.toString() : getString(R.string.GetImageErrorMsg);
						
						//releases the progress bar
						setLoadingCameraImageViewVisibility(View.GONE);
						//enables buttons
						setEnabledUpperButtons(true);
						
						if(!((CameraActivity)context).isFinishing())
						{
							showFailureDialog(errorMessage); 
						}
					}
				});
			}
		});
		
		Log.d("CameraActivity", "initVideoEventManager: " + videoEventManager.hashCode());
	}
	
	/**
	 * The dialog cannot be dismissed by tapping outside it; its one button only closes it.
	 */
	private void showFailureDialog(String errorMessage)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.AlertsTitleMainScreenAlertsButton);
		
		alertDialogBuilder
		.setMessage(errorMessage)
		.setCancelable(false);
		
		alertDialogBuilder.setPositiveButton(R.string.AlertDismissCommandGeneralAlertDismissCommandLogoutAlertConfirmCommandNotificationContactScreenDeleteAlertConfirmCommand,	new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) 
			{
			}
		});
		
		AlertDialog alert = alertDialogBuilder.create();
	    alert.show();
	}

	private void initViews() 
	{
		linearLayoutThumbnailsStripe = (LinearLayout) findViewById(R.id.linearLayoutThumbnailsStripe);
		frameLayoutCameraView = (FrameLayout) findViewById(R.id.frameLayoutCameraView);
		cameraImageView = (ImageView) findViewById(R.id.CameraImageView);
		
		calculateResolutionForCameraImageViewAndThumnails();
		
		riscoCamView = (RiscoCamView) findViewById(R.id.RiscoCamView);
		calculateResolutionForRiscoCamView();
		
		textViewImageTakenTime = (TextView) findViewById(R.id.textViewImageTakenTime);
	}
	
	/**
	 * calculate the display resolution and resize the camera image view and thumbnails accordingly 
	 */
	private void calculateResolutionForCameraImageViewAndThumnails()
	{
	    // For example, with a 1080-pixel-wide display the image view becomes 1050 wide and 787
	    // high (1050*3/4 cut to an int), and thumbnails become 315 wide because 1080*7/24 is
	    // worked out in integers.
	    DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		//calculate width
		cameraImageWidth = displaymetrics.widthPixels - 30;
		thumbnailWidth = displaymetrics.widthPixels * 7/24;
		
		//set camera image view size with a 4:3 ratio
		cameraImageView.getLayoutParams().width = (int) cameraImageWidth;
		cameraImageView.getLayoutParams().height = cameraImageView.getLayoutParams().width * 3/4;
	}
	
	private void calculateResolutionForRiscoCamView()
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int cameraWidth = displaymetrics.widthPixels - 30;
		// Uses the same width and 4:3 rule as the image view, so the streaming view fills the same
		// area it replaces.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(new ViewGroup.LayoutParams(cameraWidth, cameraWidth * 3/4));
		riscoCamView.setLayoutParams(params);
	}
	
	@SuppressLint("NewApi")
	private void showThumbnails(String eventId) 
	{
		videoEventManager.getVideoEvent(eventId); //get the video event and show thumbnails list 
	}
	
	/**
	 * The frame is inflated without a parent and given explicit layout params; the stored index
	 * lets a click update the selection counter.
	 */
	private void addThumbnailsToThumbnailsStripe(Bitmap bitmap, int thumbnailNum) 
	{
		FrameLayout frameLayoutThumbnail = (FrameLayout) getLayoutInflater().inflate(R.layout.thumbnail_frame_layout, null);
		setFrameLayoutThumbnailParams(frameLayoutThumbnail, thumbnailNum);
		linearLayoutThumbnailsStripe.addView(frameLayoutThumbnail);
		CameraImageThumbnails camerasImageThumbnail  = (CameraImageThumbnails) frameLayoutThumbnail.findViewById(R.id.cameraImageThumbnail);
		camerasImageThumbnail.setImageNum(thumbnailNum);
		camerasImageThumbnail.setImageBitmap(bitmap);
		camerasImageThumbnail.setSelected(false);
		camerasImageThumbnail.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				CameraImageThumbnails camerasImageThumbnail = (CameraImageThumbnails) v;
				// Tapping the already-selected thumbnail does nothing; otherwise the previous one
				// is deselected and this one's drawable is shown in the main view.
				if(!camerasImageThumbnail.isSelected())
				{
					unSelectedPreviousThumbnailImage();
					camerasImageThumbnail.setSelected(true);
					
					if(camerasImageThumbnail.getDrawable() != null)
					{
						cameraImageView.setImageDrawable(camerasImageThumbnail.getDrawable());
					}
					else
					{
						cameraImageView.setImageDrawable(null);
					}
				
					currentThumbnailIndex = camerasImageThumbnail.getImageNum();
					updateTextViewThumbnailsNum();
				}
			}
		});
	}
	
	/**
	 * Thumbnails keep a 4:3 shape; a 315-pixel width gives a height of 236.
	 */
	private void setFrameLayoutThumbnailParams(FrameLayout frameLayoutThumbnail, int thumbnailNum) 
	{
		int thumbnailWidthInt = (int) thumbnailWidth;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailWidthInt, thumbnailWidthInt * 3 / 4);
		/**Add 14 margin only to thumbnails from the second, the first thumbnail will received left margin of 0*/
		params.setMargins(thumbnailNum == 0 ? 0 : 14, 0, 0, 0);
		frameLayoutThumbnail.setLayoutParams(params);
	}
	
	/**
	 * Forwards with the stripe's child count as the total; eventDateStr does not appear in the
	 * text it sets.
	 */
	private void updateTextViewThumbnailText(String eventDateStr, int selectedImageNum)
	{
		updateTextViewThumbnailText("", selectedImageNum, linearLayoutThumbnailsStripe.getChildCount());
	}
	
	/**
	 * Sets only the "n/total" counter; for example, index 0 of 3 shows "1/3".
	 */
	private void updateTextViewThumbnailText(String eventDateStr, int selectedImageNum, int totalImagesNum)
	{
		String strImageNum = String.valueOf(selectedImageNum + 1) + "/" + String.valueOf(totalImagesNum);
		textViewImageTakenTime.setText(strImageNum);
	}
	
	/**
	 * Shows the stored event date, two spaces, then the counter, e.g. "1/3" when the first of
	 * three thumbnails is selected.
	 */
	private void updateTextViewThumbnailsNum()
	{
		String strImageNum = String.valueOf(currentThumbnailIndex + 1) + "/" + String.valueOf(numOfThumbnails);
		textViewImageTakenTime.setText(eventDateAndTime + "  " + strImageNum);
	}

	/**
	 * Stops at the first selected thumbnail, because the click handler deselects the previous one
	 * before selecting another.
	 */
	protected void unSelectedPreviousThumbnailImage() 
	{
		for(int i=0; i<linearLayoutThumbnailsStripe.getChildCount(); i++)
		{
			CameraImageThumbnails camerasImageThumbnail  = (CameraImageThumbnails) linearLayoutThumbnailsStripe.getChildAt(i).findViewById(R.id.cameraImageThumbnail);
			if(camerasImageThumbnail.isSelected())
			{
			    camerasImageThumbnail.setSelected(false);
			    break;
			}
		}
	}
	
	private void setLoadingImageViewVisibility(int visibility)
	{
		frameLayoutCameraView.findViewById(R.id.linearLayoutProgressBar).setVisibility(visibility);
	}

	private void setCunsumingBatteryMessageViewVisibility(int visibility)
	{
		frameLayoutCameraView.findViewById(R.id.textViewCunsumingBatteryMessage).setVisibility(visibility);
	}
	
	/**
	 * For PIR cameras the battery message is shown and hidden together with the progress bar; in
	 * event log mode cameraType is null, so only the progress bar changes.
	 */
	private void setLoadingCameraImageViewVisibility(int visibility)
	{
		findViewById(R.id.linearLayoutProgressBar).setVisibility(visibility);

		if(cameraType == CameraType.PIR_CAM_TYPE)
		{
			findViewById(R.id.textViewCunsumingBatteryMessage).setVisibility(visibility);
		}
	}

	private void setLoadingCameraImageViewText(String text) 
	{
		((TextView) findViewById(R.id.textViewTakingImage)).setText(text);
	}

	/**
	 * Detaches the MJPEG listener before stopping playback so no frame or failure callback runs
	 * against the closing screen.
	 */
	@Override
	protected void onDestroy() 
	{
		Log.d("CameraActivity", "onDestroy");
		super.onDestroy();
		videoEventManager = null;
		
		if(mjpegClient != null)
		{
			Log.d("onDestroy", "mjpegClient != null");
			Log.d("onDestroy", "mjpegClient: " + mjpegClient.hashCode());
			mjpegClient.setListener(null);
			mjpegClient.stopPlayback();
		}
		else
		{
			Log.d("onDestroy", "mjpegClient == null");
		}
		mjpegClient = null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Clearing first keeps the menu items from being added again each time the menu is
		// prepared.
		menu.clear();
		
		MenuInflater inflater = getMenuInflater();
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.automation_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.automation_logoff)
		{
			exitAppWithDialog();
		}
		else if(item.getItemId() == R.id.automation_settings)
		{
			setting();
		}
		// Returns true for every item, including ones it does not handle.
		return true;
	}
	
	private void setting()
	{
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * When the screen is still open it shows the error, resets the overlay and buttons and
	 * switches back to the image view; when it is finishing it only stops RiscoCamView.
	 */
	@Override
	public void onStreamingError(final String error)
	{
		((CameraActivity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{	
				
				if(!((CameraActivity)context).isFinishing())
				{
					showAlertDialog(getString(R.string.ConnectionErrorAlertTitle), error);
					setLoadingCameraImageViewVisibility(View.GONE);
					setEnabledUpperButtons(true);
					stopRiscoCamVideo();
				}
				else
				{
					riscoCamView.stopAllActions();
				}
			}
		});
		
	}

	/**
	 * Hides the loading overlay once RiscoCamView reports that the session has started.
	 */
	@Override
	public void onStartStreamingSession() 
	{
		((CameraActivity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{	
				setLoadingCameraImageViewVisibility(View.GONE);
			}
		});
	}

	/**
	 * Re-enables the upper buttons when the session ends; the view switch and the streaming flag
	 * are left as they are.
	 */
	@Override
	public void onEndStreamingSession()
	{
		((CameraActivity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{	
				setEnabledUpperButtons(true);
			}
		});
	}
}
