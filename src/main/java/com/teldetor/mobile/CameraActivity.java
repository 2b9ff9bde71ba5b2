/*
 * Runs the in-call video screen. It shows one local camera preview and up to four remote video
 * tiles, wires buttons and taps to the VisioClient, BasicPhone and WebClient singletons, and
 * reacts to their messages through a Handler that it registers on resume. The camera opens and
 * closes with the input surface's callbacks; onPause and onResume reopen it when no surface
 * callback has run in between. Photos are either taken live or, when offline photos are queued,
 * sent one at a time through the whiteboard, with VISIO_PROGRESS messages advancing the queue and
 * the progress dialog. Hanging up calls uncall and arms a 10 s timeout that forces a disconnect
 * unless a close or uncall response arrives first.
 */
package com.teldetor.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Handler.Callback makes handleMessage receive every message posted to mHandler, which VisioClient
 * and WebClient are given in onResume.
 */
public class CameraActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, Handler.Callback, GpsManager.Listener {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; REQUEST_CAPTURE is
	 * used when VISIO_SEND_IMAGE opens CaptureActivity.
	 */
	public static final int REQUEST_CAPTURE = 3;
	public static final int REQUEST_PHOTOS = 4;

	/**
	 * Replaced by the live activity at the end of onCreate.
	 */
	public static CameraActivity sInstance = new CameraActivity();

	private CroppedView mInputView;
	private SurfaceView mInputSurfaceView;
	private SurfaceHolder mInputHolder;
	private CheckBox mSpeakerButton;
	private CheckBox mFlashButton;
	private CameraPhotoButton mPhotoButton;
	private ImageButton mGalleryButton;
	private ImageButton mHangUpButton;
	/**
	 * Output tiles indexed 0..3 by the same video position that VideoCodec, setVideo and
	 * attachCodec use.
	 */
	private CroppedView[] mOutputViews;
	private SurfaceView[] mOutputSurfaceViews;
	private ProgressDialog mProgressDialog;
	/**
	 * Static flags read when the screen is built: sCanHangUp or sOfflineMode enable the hang-up
	 * long press, sSentVideoFullscreen or sOfflineMode make the local preview the default
	 * fullscreen tile, and sShowSpeaker drives updateSpeakerIcon and is reset in onDestroy.
	 */
	static boolean sCanHangUp = true;
	static boolean sShowSpeaker = false;
	static boolean sSentVideoFullscreen = false;
	static boolean sOfflineMode = false;
	private PhotosDialog mPhotosDialog;
	private WebDialog mWebDialog;
	/**
	 * True from onPause until the next onResume or input surface callback; onResume reopens the
	 * camera only while it is still true.
	 */
	private boolean mProximityHack = false;
	/**
	 * -1 means not measured yet; updateSurfacesPositionsAndSizes reads the display metrics once
	 * and keeps them.
	 */
	private int mScreenWidth = -1;
	private int mScreenHeight = -1;
	/**
	 * Set by VISIO_SESSION_CLOSED or the VISIO_UNCALL response. Once set, MESSAGE_HANGUP_TIMEOUT leaves
	 * the client connected.
	 */
	private boolean mUncalled = false;
	private Handler mHandler;
	/**
	 * Paths of offline photos waiting to be sent; index 0 is the one currently being sent and is
	 * removed only once its full size is confirmed.
	 */
	private ArrayList<String> mPhotosQueue = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUncalled = false;

		// Created on the UI thread, so every message is handled there.
		mHandler = new Handler(this);

		setContentView(R.layout.camera);
		final Window window = getWindow();
		if (window != null) {
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		mHangUpButton = (ImageButton) findViewById(R.id.hangup);
		if (mHangUpButton != null) {
			// The hang-up button responds only to a long press; in offline mode it shows a cross
			// icon instead.
			if (sCanHangUp || sOfflineMode) {
				mHangUpButton.setOnLongClickListener(this);
			}
			else {
				mHangUpButton.setVisibility(View.GONE);
			}
			mHangUpButton.setBackgroundDrawable((getResources().getDrawable(sOfflineMode ? R.drawable.button_camera_cross : R.drawable.button_camera_hangup)));
		}

		mSpeakerButton = (CheckBox) findViewById(R.id.speaker);
		if (mSpeakerButton != null) {
			mSpeakerButton.setOnClickListener(this);
			// Stays hidden until updateSpeakerIcon shows it because sShowSpeaker is set.
			mSpeakerButton.setVisibility(View.GONE);
		}

		mPhotoButton = (CameraPhotoButton)findViewById(R.id.photo);
		if (mPhotoButton != null) {
			mPhotoButton.setOnClickListener(this);
			mPhotoButton.setWaiting(false);
		}

		mGalleryButton = (ImageButton)findViewById(R.id.gallery);
		if (mGalleryButton != null) {
			mGalleryButton.setOnClickListener(this);
			// Shown later by MESSAGE_SHOW_PHOTOS.
			mGalleryButton.setVisibility(View.GONE);
		}

		mFlashButton = (CheckBox)findViewById(R.id.flash);
		if (mFlashButton != null) {
			mFlashButton.setOnClickListener(this);
			// Made visible only in surfaceCreated, after camera setup succeeds and flash is
			// supported.
			mFlashButton.setVisibility(View.GONE);
		}

		mInputView = (CroppedView) findViewById(R.id.input_view);
		if (mInputView != null) {
			mInputView.setOnClickListener(this);
			mInputView.setOnLongClickListener(this);
		}		

		mInputSurfaceView = (SurfaceView) findViewById(R.id.input_surface);
		if (mInputSurfaceView != null) {
			mInputHolder = mInputSurfaceView.getHolder();
			mInputHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mInputHolder.addCallback(new SurfaceHolder.Callback() {

				@Override
				public void surfaceCreated(final SurfaceHolder holder) {
					// Clearing the flag here stops onResume from opening the camera a second time.
					mProximityHack = false;
					VisioClient.sInstance.openCamera();
					final boolean res = VisioClient.sInstance.setupCamera();
					mFlashButton.setVisibility(res && VisioClient.sInstance.isFlashSupported() ? View.VISIBLE : View.GONE);
					VisioClient.sInstance.attachCamera(holder);
					VisioClient.sInstance.startCamera();
					Log.d("Surface created input");
				}

				@Override
				public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
					mProximityHack = false;
					Log.d("Surface changed input " + width + "x" + height);
				}

				@Override
				public void surfaceDestroyed(final SurfaceHolder holder) {
					mProximityHack = false;
					VisioClient.sInstance.detachCamera();
					VisioClient.sInstance.stopCamera();
					VisioClient.sInstance.releaseCamera();
					Log.d("Surface destroyed input");
				}
			});
		}

		mOutputViews = new CroppedView[4];
		mOutputSurfaceViews = new SurfaceView[4];

		for (int i = 0; i < 4; ++i) {
			// Tile and surface ids are looked up by name, output_view1..4 and output_surface1..4,
			// so the null checks below cover any of them that the layout lacks.
			mOutputViews[i] = (CroppedView) findViewById(getResources().getIdentifier("output_view" + (i + 1), "id", getPackageName()));
			mOutputSurfaceViews[i] = (SurfaceView) findViewById(getResources().getIdentifier("output_surface" + (i + 1), "id", getPackageName()));
			if (mOutputViews[i] != null) {
				mOutputViews[i].setOnClickListener(this);
				mOutputViews[i].setOnLongClickListener(this);
			}
			if (mOutputSurfaceViews[i] != null) {
				SurfaceHolder outputHolder = mOutputSurfaceViews[i].getHolder();
				// Each output surface gets a callback that knows its position, so the codec for
				// slot i draws into surface i.
				outputHolder.addCallback(new OutputSurfaceCallback(i));
			}
		}

		// The first layout uses the default fullscreen rule, since nothing has been chosen by hand
		// yet.
		updateFullscreenVideos(getDefaultFullscreenVideo());

		// Hardware volume keys adjust the call volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		sInstance = this;

		// Offline photos are queued only when not in offline mode, whiteboard use offline is
		// enabled and no call can be placed.
		if (!sOfflineMode && WebClient.sInstance.isOfflineUseWhiteboard() && !VisioClient.sInstance.canCall()) {
			createOfflinePhotosQueue();
		}
	}

	/**
	 * Appends every listed offline photo path to the queue; a null list leaves it unchanged, and
	 * the photo button shows its waiting state when the queue ends up non-empty.
	 */
	void createOfflinePhotosQueue() {
		final ArrayList<String> filenames = Log.listOfflinePhotos();
		if (filenames != null) {
			for (String filename : filenames) {
				Log.i("Processing photo " + filename);
				mPhotosQueue.add(filename);
			}
			if (mPhotoButton != null && !mPhotosQueue.isEmpty()) {
				mPhotoButton.setWaiting(true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both GpsManager.Listener callbacks are empty on this screen.
		GpsManager.sInstance.setCurrentActivity(this);
		GpsManager.sInstance.setListener(this);

		updateSurfacesPositionsAndSizes();
		updateSpeakerIcon();

		// Routes WebClient and VisioClient messages to this activity while it is in front.
		WebClient.sInstance.setCurrentActivityHandler(mHandler);
		VisioClient.sInstance.setHandler(mHandler);

		// Still set means no surface callback ran since onPause, so the camera is reopened and
		// attached to the existing input holder.
		if (mProximityHack) {
			VisioClient.sInstance.openCamera();
			VisioClient.sInstance.setupCamera();
			VisioClient.sInstance.attachCamera(mInputHolder);
			VisioClient.sInstance.startCamera();
			mProximityHack = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Marks that the camera must be reopened on the next resume unless a surface callback
		// clears the flag first.
		mProximityHack = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		mHandler = null;
		mSpeakerButton = null;
		// Reset so the next instance starts with the speaker button hidden.
		sShowSpeaker = false;
		Log.i("CameraActivity destroyed");
	}

	/**
	 * The back key is swallowed; the screen is left through a hang-up or a session close.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean handleMessage(final Message message) {
		// Once finishing, no message is handled and false is returned.
		if (isFinishing()) {
			return false;
		}
		switch (message.what) {
			// Any open web dialog is dismissed first; a null or empty url only closes it.
			case Messages.WEB_DISPLAY: {
				final Bundle data = message.getData();
				final String url = data.getString("url");
				if (mWebDialog != null) {
					mWebDialog.dismiss();
				}
				if (url != null && url.length() > 0) {
					mWebDialog = new WebDialog(CameraActivity.this);
					mWebDialog.setUrl(url);
					mWebDialog.show();
				}
				return true;
			}
			case Messages.MESSAGE_SHOW_PHOTOS: {
				mGalleryButton.setVisibility(View.VISIBLE);
				if (mPhotosDialog != null) {
					mPhotosDialog.updatePhotos();
				}
				return true;
			}
			case Messages.VISIO_UPDATE_VIDEO_PREVIEWS: {
				// Keeps a tile that was made fullscreen by hand if its slot is still used;
				// otherwise the default rule applies.
				updateFullscreenVideos(getManuallyFullscreenVideo());
				updateSurfacesPositionsAndSizes();
				return true;
			}
			case Messages.VISIO_SESSION_CLOSED: {
				// Marks the call ended so a pending MESSAGE_HANGUP_TIMEOUT does not force a
				// disconnect; audio is dropped, photos deleted and the activity finishes with
				// RESULT_OK.
				mUncalled = true;
				if (BasicPhone.sInstance.isConnected()) {
					BasicPhone.sInstance.disconnect();
				}
				Log.deletePhotos();
				setResult(RESULT_OK);
				finish();
				return true;
			}
			case Messages.VISIO_RESPONSE: {
				final Bundle b = message.getData();
				final int action = b.getInt("action");
				switch (action) {
					case Messages.VISIO_UNCALL: {
						Log.i("Received VISIO_UNCALL in CameraActivity");
						mUncalled = true;
						break;
					}
					case Messages.VISIO_JOIN: {
						if (BasicPhone.sInstance.isLogged()) {
							// The audio conference name comes from the video session id, for
							// example id 42 gives "session_42".
							final String conferenceName = "session_" + VisioClient.sInstance.getSessionId();
							BasicPhone.sInstance.setConferenceName(conferenceName);
							BasicPhone.sInstance.joinConference();
						}
						break;
					}
					case Messages.VISIO_SET_CAMERA_PARAMETERS:
					case Messages.VISIO_SEND_VIDEO_BUFFER:
					case Messages.VISIO_SEND_IMAGE:
						// Nothing to do here
						break;
					default:
						Log.w("VISIO_RESPONSE " + action + " not processed in CameraActivity");
						break;
				}
				return true;
			}
			case Messages.VISIO_DISCONNECTED: {
				// The connection loss is reported to WebClient and the phone is shut down, but
				// this screen stays open.
				WebClient.sInstance.setConnected(false);
				WebClient.sInstance.checkConnection(false);
				BasicPhone.sInstance.shutdown();
				return true;
			}
			case Messages.MESSAGE_HANGUP_TIMEOUT: {
				// Fires 10 s after uncall(). If neither VISIO_SESSION_CLOSED nor the VISIO_UNCALL response
				// arrived by then, the client is forced to disconnect and is destroyed.
				if (!mUncalled) {
					VisioClient.sInstance.disconnect(true);
					VisioClient.sInstance.destroy();
				}
				return true;
			}
			case Messages.VISIO_PROGRESS: {
				final Bundle b = message.getData();
				final int progress = b.getInt("progress");
				final int total = b.getInt("total");
				if (mProgressDialog != null) {
					// With a dialog showing, progress 0 with a positive total starts a new photo:
					// the dialog is rebuilt with that total as its maximum.
					if (progress == 0 && total > 0) {
						// New photo to send
						hideProgressDialog();
						showProgressDialog(total);
					}
					else if (total == progress) {
						// progress equal to total with nothing queued means the whole send is
						// done.
						if (mPhotosQueue.isEmpty()) {
							// All is completed
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						else {
							if (total > 0) {
								final String filename = mPhotosQueue.get(0);
								final File file = new File(filename);
								final int size = (int)file.length();
								// For example a 5000-byte head file and a message with progress
								// 5000 and total 5000 deletes the file and pops it; with progress
								// 4000 the head stays in the queue.
								if (progress >= size) {
									// Same size, deleting this file in the queue
									Log.i("Same file size " + size + " of " + filename);
									if (!file.delete()) {
										Log.e("Unable to delete " + filename);
									}
									mPhotosQueue.remove(0);
									if (mPhotoButton != null) {
										mPhotoButton.setWaiting(!mPhotosQueue.isEmpty());
									}
									// The last queued photo is sent: all is completed
									if (mPhotosQueue.isEmpty()) {
										hideProgressDialog();
									}
								}
								// Sends the new head, or the same head again when its size was not
								// reached; nothing is sent when the queue is now empty.
								sendOfflinePhotoUsingWhiteboard(-1);
							}
						}
					}
					else {
						// All is not completed
						mProgressDialog.setProgress(progress);
					}
				}
				else if (total > 0) {
					// New photo to send, showing progress
					VisioClient.sInstance.startSendingPhotos();
					// With no dialog, a positive total starts a send session and shows the bar; a
					// total of 0 ends the session.
					showProgressDialog(total);
				}
				else {
					// No photo to send
					VisioClient.sInstance.stopSendingPhotos();
				}
				return true;
			}
			case Messages.VISIO_PICTURE_TAKEN: {
				final Bundle b = message.getData();
				final boolean success = b.getBoolean("result");
				// Hides the spinner shown by photo(0) and restarts the preview; a false result is
				// reported as an autofocus timeout.
				hideProgressDialog();
				VisioClient.sInstance.restartPreview();
				if (!success) {
					Toast.makeText(this, R.string.autofocus_timeout, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case Messages.VISIO_PHOTO: {
				final Bundle b = message.getData();
				final int wbId = b.getInt("wbId");
				// A remotely requested photo, carrying the whiteboard id it targets.
				photo(wbId);
				return true;
			}
			case Messages.VISIO_SEND_IMAGE: {
				final Bundle b = message.getData();
				final byte[] data = b.getByteArray("data");
				final Intent intent = new Intent(this, CaptureActivity.class);
				// The image bytes go to CaptureActivity; its result comes back in onActivityResult
				// under REQUEST_CAPTURE.
				intent.putExtra("data", data);
				startActivityForResult(intent, CameraActivity.REQUEST_CAPTURE);
				return true;
			}
			case Messages.VISIO_FLASH: {
				// Toggles the flash and updates the checkbox, which is not touched here the way a
				// user click would touch it.
				if (VisioClient.sInstance.isFlashSupported()) {
					final boolean on = !VisioClient.sInstance.getFlash();
					VisioClient.sInstance.setFlash(on);
					mFlashButton.setChecked(on);
				}
				return true;
			}
			case Messages.VISIO_ZOOM: {
				final Bundle b = message.getData();
				final int direction = b.getInt("zoom");
				VisioClient.sInstance.zoom(direction);
				return true;
			}
			case Messages.VISIO_RESET: {
				VisioClient.sInstance.cameraReset();
				return true;
			}
			default:
				Log.w("Message " + message.what + " not processed in CameraActivity");
				break;
		}

		// Reached only for unknown message codes.
		return false;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CAPTURE: {
				// Sending the batch ends the call the same way a hang-up long press does.
				if (resultCode == CaptureActivity.RESULT_SEND_BATCH) {
					uncall();
				}
				break;
			}
			case REQUEST_PHOTOS: {
				Log.i("REQUEST_PHOTOS");
				// Dropped so MESSAGE_SHOW_PHOTOS no longer refreshes a closed dialog.
				mPhotosDialog = null;
				break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			// All codes other than the location permission go to the base class.
			case GpsManager.REQUEST_ACCESS_LOCATION_PERMISSION: {
				// An empty grant array, as from a cancelled request, is treated as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.i("Permission ACCESS_LOCATION Granted");
					GpsManager.sInstance.registerLocationCallback(false);
				} else {
					Log.e("Permission ACCESS_LOCATION Denied");
				}
				return;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
			}
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// On finger up, the local preview is tested first, then the outputs in order; the
			// first tile containing the point gets the click.
			final int x = (int)event.getX();
			final int y = (int)event.getY();
			CroppedView target=null;
			if (mInputView.isInside(x, y)) {
				target=mInputView;
			}
			for (int i = 0; i < 4; ++i) {
				if (mOutputViews[i].isInside(x, y) && target==null )
					target = mOutputViews[i];
			}
			if (target != null) {
				target.performClick();
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View view) {
		if (view == mPhotoButton) {
			// The on-screen photo button uses whiteboard id 0.
			photo(0);
		}
		else if (view == mFlashButton) {
			if (VisioClient.sInstance.isFlashSupported()) {
				VisioClient.sInstance.setFlash(!VisioClient.sInstance.getFlash());
			}
		}
		else if (view == mSpeakerButton) {
			// The checkbox has already toggled by the time onClick runs, so isChecked is the new
			// state.
			BasicPhone.sInstance.setSpeakerEnabled(mSpeakerButton.isChecked());
		}
		else if (view == mGalleryButton){//photos
			mPhotosDialog = new PhotosDialog(this);
			mPhotosDialog.show();
		}
		else if (VisioClientNative.sInstance.getSessionJoinedUsersCount() > 0) {
			if (view == mInputView) {
				mInputView.setVisible(!mInputView.isVisible());
				updateSurfacesPositionsAndSizes();
			}
			else {
				for (int i = 0; i < 4; ++i) {
					if (view == mOutputViews[i]) {
						final boolean visible = !mOutputViews[i].isVisible();
						mOutputViews[i].setVisible(visible);
						// Hiding an output tile also unsets its video, and showing it sets the
						// video again, but only when a login is known for that position.
						String login = VisioClient.sInstance.getVideoCodec().getLoginForPos(i);
						if(login != null){
							if (visible) {
								VisioClient.sInstance.setVideo(i, login);
							} else {
								VisioClient.sInstance.unsetVideo(i);
							}
						}
						updateSurfacesPositionsAndSizes();
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns true so onLongClick can return it as a consumed event.
	 */
	public boolean uncall() {
		VisioClient.sInstance.uncall(false);
		// The delay gives the remote side 10 s before MESSAGE_HANGUP_TIMEOUT forces a disconnect.
		mHandler.sendEmptyMessageDelayed(Messages.MESSAGE_HANGUP_TIMEOUT, 10000L);
		return true;
	}

	@Override
	public boolean onLongClick(View view) {
		if (view == mHangUpButton) {
			return uncall();
		}
		else if (view == mInputView) {
			// A long press toggles fullscreen: entering marks this tile as chosen by hand and
			// makes it the only fullscreen tile; leaving goes back to the default rule.
			final boolean fullscreen = !mInputView.isFullscreen();
			updateManuallyVideos(mInputView, fullscreen);
			updateFullscreenVideos(fullscreen ? mInputView : getDefaultFullscreenVideo());
			updateSurfacesPositionsAndSizes();
		}
		else {
			for (int i = 0; i < 4; ++i) {
				if (view == mOutputViews[i]) {
					final boolean fullscreen = !mOutputViews[i].isFullscreen();
					updateManuallyVideos(mOutputViews[i], fullscreen);
					updateFullscreenVideos(fullscreen ? mOutputViews[i] : getDefaultFullscreenVideo());
					updateSurfacesPositionsAndSizes();
					return true;
				}
			}
			// The long-pressed view matched no tile, so the event is reported as not consumed.
			Log.w("No button");
			return false;
		}
		return true;
	}

	/**
	 * total 0 gives an indeterminate spinner with the taking-photo text; a positive total gives a
	 * horizontal bar whose maximum is total with the sending-photo text. An existing dialog is
	 * reused.
	 */
	public void showProgressDialog(int total) {
		Log.d("showProgressDialog");
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(CameraActivity.this);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setProgressStyle(total == 0 ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setIndeterminate(total == 0);
		mProgressDialog.setMessage(getString(total == 0 ? R.string.taking_photo : R.string.sending_photo));
		mProgressDialog.setMax(total);
		mProgressDialog.show();
	}

	public void hideProgressDialog() {
		Log.d("hideProgressDialog");
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Sends the head without removing it. Removal happens in VISIO_PROGRESS once the file size is
	 * reached. Returns true even when the queue is empty or the file could not be read.
	 */
	public boolean sendOfflinePhotoUsingWhiteboard(int wbId) {
		if (!mPhotosQueue.isEmpty()) {
			final String filename = mPhotosQueue.get(0);
			final byte[] data = Utils.getFileContent(filename);
			if (data != null) {
				VisioClient.sInstance.sendImageByWhiteboard(data, wbId);
			}
		}
		return true;
	}

	/**
	 * Returns false while a photo is being taken or sent; otherwise takes a live photo when
	 * nothing is queued, or sends the queue head.
	 */
	public boolean photo(int wbId) {
		boolean res = false;
		if (!VisioClient.sInstance.isTakingOrSendingPhotos()) {
			if (mPhotosQueue.isEmpty()) {
				VisioClient.sInstance.startTakingPhoto();
				showProgressDialog(0);
				// If the capture cannot start, the taking state and spinner are undone and false
				// is returned.
				if ((res = VisioClient.sInstance.photo(wbId)) == false) {
					VisioClient.sInstance.stopTakingPhoto();
					hideProgressDialog();
				}
			}
			else {
				res = sendOfflinePhotoUsingWhiteboard(wbId);
			}
		}
		return res;
	}

	public static void setCanHangUp(boolean val) {
		sCanHangUp = val;
	}

	public void updateSpeakerIcon() {
		if (mSpeakerButton != null) {
			mSpeakerButton.setChecked(BasicPhone.sInstance.isSpeakerEnabled());
			mSpeakerButton.setVisibility(sShowSpeaker ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Only src gets the by-hand flag, set to fullscreen; every other tile is cleared, so at most
	 * one tile is marked.
	 */
	private void updateManuallyVideos(CroppedView src, boolean fullscreen) {
		if (mInputView != null) {
			mInputView.setManually(src == mInputView ? fullscreen : false);
		}
		for (int i = 0; i < 4; i++) {
			if (mOutputViews[i] != null) {
				mOutputViews[i].setManually(src == mOutputViews[i] ? fullscreen : false);
			}
		}
	}

	/**
	 * null means no chosen tile; then the single used output becomes fullscreen only when exactly
	 * one position is used, and unused positions are never fullscreen.
	 */
	private void updateFullscreenVideos(CroppedView fullscreen) {
		if (mInputView != null) {
			mInputView.setFullscreen(fullscreen == mInputView);
		}
		final VideoCodec videoCodec = VisioClient.sInstance.getVideoCodec();
		final int usedCount = videoCodec.getUsedVideoCount();
		for (int i = 0; i < 4; i++) {
			final boolean used = videoCodec.isUsed(i);
			if (mOutputViews[i] != null) {
				mOutputViews[i].setFullscreen(used ? (fullscreen == mOutputViews[i]) || (fullscreen == null && usedCount == 1) : false);
			}
		}
	}

	/**
	 * Checks the local preview first, then used outputs in position order, and falls back to the
	 * default rule when none is fullscreen by hand.
	 */
	private CroppedView getManuallyFullscreenVideo() {
		if (mInputView.isFullscreen() && mInputView.isManually()) {
			return mInputView;
		}

		final VideoCodec videoCodec = VisioClient.sInstance.getVideoCodec();
		for (int i = 0; i < 4; i++) {
			if (mOutputViews[i] != null && videoCodec.isUsed(i) && mOutputViews[i].isFullscreen() && mOutputViews[i].isManually()) {
				return mOutputViews[i];
			}
		}

		return getDefaultFullscreenVideo();
	}

	/**
	 * The local preview wins when sent video is shown fullscreen or in offline mode; otherwise the
	 * only used output when exactly one is used, else null, which selects the grid layout.
	 */
	private CroppedView getDefaultFullscreenVideo() {
		if (sSentVideoFullscreen || sOfflineMode) {
			return mInputView;
		}
		final VideoCodec videoCodec = VisioClient.sInstance.getVideoCodec();
		final int usedCount = videoCodec.getUsedVideoCount();
		if (usedCount == 1) {
			final int pos = videoCodec.getFirstUsedPos();
			if (pos > -1) {
				return mOutputViews[pos];
			}
		}
		return null;
	}

	/**
	 * Fullscreen tiles take the full screen height at the video ratio and thumbnails fill the
	 * strip to their right. For example a 1280x720 screen with 640x480 video gives fullscreen
	 * 960x720 and thumbnail height min(320/1.333=240, 720/4=180)=180, width 240.
	 */
	private void updateSurfacesPositionsAndSizes() {
		if (mScreenWidth == -1) {
			final DisplayMetrics metrics = new DisplayMetrics();
			final Display display = getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			mScreenWidth = metrics.widthPixels;
			mScreenHeight = metrics.heightPixels;
		}

		final VideoCodec videoCodec = VisioClient.sInstance.getVideoCodec();
		final int usedCount = videoCodec.getUsedVideoCount();

		int fullscreenWidth, fullscreenHeight, otherWidth, otherHeight;
		boolean inputFullscreen = mInputView.isFullscreen();

		// Falls back to a 4:3 ratio when the codec has no parameters.
		int videoWidth = 4;
		int videoHeight = 3;
		if (videoCodec.getParameters() != null) {
			videoWidth = videoCodec.getParameters().getWidth();
			videoHeight = videoCodec.getParameters().getHeight();
		}
		float videoRatio = videoWidth / (float)videoHeight;
		float cameraRatio = VisioClient.sInstance.getCameraAspectRatio();
		// A camera ratio of 0 is treated as unknown and replaced by the video ratio.
		if (cameraRatio == 0) {
			cameraRatio = videoRatio;
		}
		mInputView.setVideoRatio(cameraRatio);
		otherHeight = Math.min((int)((mScreenWidth - (int)(mScreenHeight * videoRatio)) / videoRatio), mScreenHeight / 4);
		otherWidth = (int)(otherHeight * videoRatio);
		fullscreenWidth = (int)(mScreenHeight * videoRatio);
		fullscreenHeight = mScreenHeight;

		int x, y, w, h;
		if (inputFullscreen) {
			x = 0;
			y = 0;
			// With no remote video, the fullscreen preview fills the parent instead of the
			// computed size.
			w = usedCount == 0 ? LayoutParams.MATCH_PARENT : fullscreenWidth;
			h = usedCount == 0 ? LayoutParams.MATCH_PARENT : fullscreenHeight;
		}
		else {
			x = fullscreenWidth;
			// When not fullscreen, the preview sits at the bottom of the right strip, for example
			// at (960, 540) with size 240x180.
			y = mScreenHeight - otherHeight;
			w = otherWidth;
			h = otherHeight;
		}

		boolean visibility = mInputView.isVisible();
		LayoutParams params = (LayoutParams)mInputView.getLayoutParams();
		params.alignWithParent = true;
		params.leftMargin = x;
		params.topMargin = y;
		params.width = w;
		params.height = h;
		mInputView.setLayoutParams(params);
		mInputView.setOriginalRect(x, y, w, h);
		// Visibility is applied after the layout change so a hidden preview stays hidden.
		mInputView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);

		boolean outputFullscreen = false;
		for (int i = 0; i < 4; i++) {
			if (mOutputViews[i].isFullscreen()) {
				outputFullscreen = true;
				break;
			}
		}

		// used counts the used positions before i, so grid slots follow order among used
		// positions, not the raw index; it also counts positions that have no surface view.
		int used = 0;
		int index = 0;
		for (int i = 0; i < 4; i++) {
			final boolean usedI = videoCodec.isUsed(i);
			if (mOutputSurfaceViews[i] != null) {
				mOutputViews[i].setVideoRatio(videoRatio);

				visibility = usedI && mOutputViews[i].isVisible();
				w = 0;
				h = 0;
				x = 0;
				y = 0;

				if (inputFullscreen || outputFullscreen || usedCount == 1) {
					if (mOutputViews[i].isFullscreen()) {
						x = 0;
						y = 0;
						w = fullscreenWidth;
						h = fullscreenHeight;
					}
					else {
						x = fullscreenWidth;
						// Non-fullscreen tiles stack down the right strip from the top, for
						// example at y 0, 180 and 360.
						y = otherHeight * index;
						w = otherWidth;
						h = otherHeight;
						index++;
					}
				}
				else if (usedCount == 2) {
					// Two videos sit side by side, each half the fullscreen width: with 960 that
					// is 480x360 at x 0 and 480.
					w = fullscreenWidth / 2;
					h = (int)(w / videoRatio);
					if (used == 0) {
						x = 0;
						y = 0;
					}
					else {
						x = w;
						y = 0;
					}
				}
				else if (usedCount == 3) {
					h = fullscreenHeight / 2;
					w = (int)(h * videoRatio);
					if (used == 0) {
						x = 0;
						y = 0;
					}
					else if (used == 1) {
						x = w;
						y = 0;
					}
					else {
						// The third video is centred under the first two, for example 480x360 at x
						// (960-480)/2=240, y 360.
						x = (fullscreenWidth - w) / 2;
						y = h;
					}
				}
				else if (usedCount == 4) {
					h = fullscreenHeight / 2;
					w = (int)(h * videoRatio);
					// Four videos form a 2x2 grid by used order: 0 top-left, 1 top-right, 2
					// bottom-left, 3 bottom-right.
					if (used % 2 == 0) {
						x = 0;
					}
					else {
						x = w;
					}
					if (used / 2 == 0) {
						y = 0;
					}
					else {
						y = h;
					}
				}
				else if (usedCount > 0) {
					Log.e("Shouldn't go there, used count " + usedCount + ", pos " + i);
				}

				params = (LayoutParams)mOutputViews[i].getLayoutParams();
				params.alignWithParent = true;
				if (visibility) {
					params.leftMargin = x;
					params.topMargin = y;
					params.width = w;
					params.height = h;
				}
				else {
					// Hidden or unused tiles get a 0x0 size but keep their old margins, while
					// setOriginalRect below still receives the computed rectangle.
					params.width = 0;
					params.height = 0;
				}
				mOutputViews[i].setOriginalRect(x, y, w, h);
				mOutputViews[i].setLayoutParams(params);
			}
			if (usedI) {
				used++;
			}
		}
	}

	@Override
	public void onGpsEnabled(final boolean join) {
	}

	@Override
	public void onGpsUnchanged() {
	}

	/**
	 * Static, so it holds no reference to the activity; it ties one output surface's lifecycle to
	 * attaching and detaching the codec at its position.
	 */
	private static class OutputSurfaceCallback implements SurfaceHolder.Callback {
		private final int mPos;

		public OutputSurfaceCallback(final int pos) {
			mPos = pos;
		}

		@Override
		public void surfaceCreated(final SurfaceHolder holder) {
			VisioClient.sInstance.attachCodec(mPos, holder);
			Log.d("Surface created output " + mPos);
		}

		@Override
		public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
			Log.d("Surface changed output " + mPos + " (" + width + "x" + height + ")");
		}

		@Override
		public void surfaceDestroyed(final SurfaceHolder holder) {
			VisioClient.sInstance.detachCodec(mPos);
			Log.d("Surface destroyed output " + mPos);
		}
	}
}
