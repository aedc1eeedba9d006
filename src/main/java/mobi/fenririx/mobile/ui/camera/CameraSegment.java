/*
 * Runs a camera screen: builds the preview and control widgets, opens and releases the camera with
 * the host lifecycle, and turns shutter presses into an immediate, countdown or stillness-gated
 * capture. A saved frame is then copied to a caller's URI or passed to an edit activity, depending
 * on the capture mode. captureMode, requestOutUri, silentMode, selfShotMode and isPaused are
 * shared state that the listeners, handlers and lifecycle methods all read. onAttach must run
 * before onViewCreated, and onViewCreated before any resume or shot, because those use the helpers
 * and views these calls create. pause and resume keep their own paused state, which stops onResume
 * and onPause from starting or stopping a paused camera.
 */
package mobi.fenririx.mobile.ui.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.ui.camera.CaptureController.OnStateChangedListener;
import mobi.fenririx.mobile.ui.camera.controller.FlashModeController;
import mobi.fenririx.mobile.ui.camera.controller.SceneModeController;
import mobi.fenririx.mobile.ui.camera.controller.ToggleCameraController;
import mobi.fenririx.mobile.ui.camera.controller.ZoomViewController;
import mobi.fenririx.mobile.ui.camera.util.LocationManager;
import mobi.fenririx.mobile.ui.camera.util.OrientationState;
import mobi.fenririx.mobile.ui.camera.widget.PanelShutter;
import mobi.fenririx.mobile.ui.camera.widget.PreviewLayout;
import mobi.fenririx.mobile.ui.camera.widget.PreviewOverlay;
import mobi.fenririx.mobile.ui.camera.widget.ToggleDelayButton;

public class CameraSegment extends UiSegment {
	
	/**
	 * Chosen by the setCaptureMode methods; onFrameSaved and proceedFrameSaved branch on it to
	 * decide where a saved frame goes, and NORMAL is the default when nothing is set.
	 */
	public static final int CAPTURE_MODE_EXTERNAL_REQUEST = 1;
	public static final int CAPTURE_MODE_JUST_MAKE_SHOT = 2;
	public static final int CAPTURE_MODE_SEND_TO_GAME = 3;
	public static final int CAPTURE_MODE_NORMAL = 0;
	
	/**
	 * Countdown driven by one delayed message per second on the looper of the constructing thread.
	 * It holds the segment only weakly, so a pending message does not keep the segment alive. With
	 * delay 3 it shows 1, 2 and 3 at 0, 1 and 2 seconds, then shoots at 3 seconds.
	 */
	private static final class DelayedShotSequence extends android.os.Handler {
		
		private final Animation animation;
		private final WeakReference<CameraSegment> cameraSegmentReference;
		
		private boolean selfShot;
		private int elapsed;
		private int delay;

		/**
		 * Hides the countdown label after each per-second animation ends; with fill-after off the
		 * label does not keep the animation's final state.
		 */
		private final Animation.AnimationListener animationListener =  new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				CameraSegment cameraSegment = CameraSegment.DelayedShotSequence.this.cameraSegmentReference.get();
				if (cameraSegment != null) {
					TextView countdownLabel = cameraSegment.countdownLabel;
					if (countdownLabel != null) countdownLabel.setVisibility(View.INVISIBLE);
				}
				
			}
		};
		
		/**
		 * Pending ticks are removed first so a restart cannot run two countdowns at once; the
		 * first number is shown at once rather than after a second.
		 */
		public void start(int second, boolean selfShot) {
			removeMessages(0);
			
			this.delay = second;
			this.selfShot = selfShot;
			
			this.elapsed = 0;
			
			this.doTick();
		}

		public void stop() {
			removeMessages(0);			
		}
		
		/**
		 * Each delivered message means one more second has passed.
		 */
		@Override
		public void handleMessage(Message msg) {
			elapsed++;
			doTick();
		}
		
		/**
		 * Stops quietly if the segment is gone. While elapsed < delay it shows elapsed + 1 and
		 * schedules the next tick; otherwise it shoots, reading silentMode at that moment rather
		 * than when the countdown started.
		 */
		private void doTick() {
			CameraSegment cameraSegment = cameraSegmentReference.get();
			if (cameraSegment == null) {
				stop();
				return;
			}
			
			
			if (elapsed < delay) {
				TextView countdownLabel = cameraSegment.countdownLabel;
				
				if (countdownLabel != null) {
				countdownLabel.setVisibility(View.VISIBLE);
				countdownLabel.setText(Integer.toString(elapsed + 1));
				countdownLabel.startAnimation(animation);
				}
				
				this.sendEmptyMessageDelayed(0, 1000);
				
			} else {
				cameraSegment.captureController.takeShot(selfShot, cameraSegment.silentMode);
				stop();
				return;
			}					
		}

		public DelayedShotSequence(Context context, CameraSegment cameraSegment) {
			super();
			this.cameraSegmentReference = new WeakReference<CameraSegment>(cameraSegment);
			// The application context is used to load the animation so the handler does not hold
			// the activity.
			animation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.camera_countdown_animation);
			animation.setFillAfter(false);
			animation.setAnimationListener(animationListener);
			
			
		}
	}

	/**
	 * Waits for the device to be still before shooting. Any gyroscope reading with a rotation
	 * magnitude of 0.5 or more restarts a two-second timer, so the shot fires only after two
	 * seconds with no such reading. On a device with no gyroscope, start returns without
	 * scheduling anything.
	 */
	private static class AntiShakeTakeShotSequence extends android.os.Handler {

		private static final long TIME_WAIT = 2 * 1000;
		private final WeakReference<CameraSegment> segmentHolder;
		private final SensorManager sensorManager;
		private boolean selfShot;

		private SensorEventListener sensorEventListener =  new SensorEventListener() {
			
			@Override
			public void onSensorChanged(SensorEvent event) {
				// Magnitude of the three-axis rotation rate; for example, readings of 0.3 on each
				// axis give sqrt(0.27) ≈ 0.52, which restarts the wait.
				float r = FloatMath.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
				if (r >= 0.5f) {
					reset();
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		};
		
		/**
		 * The listener is registered before reset schedules the first message, so movement from
		 * the very start pushes the shot back.
		 */
		public void start(boolean selfShot) {
			
			this.selfShot = selfShot;

			Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			
			if (gyroSensor == null) return;
			
			sensorManager.registerListener(sensorEventListener, gyroSensor, SensorManager.SENSOR_DELAY_GAME);			
			
			reset();
		}
		
		/**
		 * Unregisters the gyroscope and drops any pending shot; it runs after each shot and from
		 * onStop.
		 */
		public void stop() {
		    sensorManager.unregisterListener(sensorEventListener);
			this.removeMessages(0);
		}

		/**
		 * Only reached after a full TIME_WAIT with no movement; the sensor is released afterwards,
		 * so each start yields at most one shot.
		 */
		@Override
		public void handleMessage(Message msg) {
			
			CameraSegment segment = segmentHolder.get();
			if (segment != null) {
				segment.captureController.takeShot(selfShot, segment.silentMode);
			}
			
			stop();
		}

		private void reset() {
			this.removeMessages(0);
			this.sendEmptyMessageDelayed(0, TIME_WAIT);
		}

		public AntiShakeTakeShotSequence(SensorManager sensorManager, CameraSegment cameraSegment) {
			this.sensorManager = sensorManager;
			segmentHolder = new WeakReference<CameraSegment>(cameraSegment);
		}
		
	}
	
	/**
	 * In embedded mode onViewCreated gives the preview overlay a margin of half the top bar
	 * height.
	 */
	public static final int MODE_EMBEDDED = 0;	 		// shown as a part of the application's main window
	public static final int MODE_STANDALONE = 1;	 	// shown on a screen of its own

    private final int mode;
	private CaptureController captureController;
	private OrientationState orientationState;
	private PanelShutter panelShutter;
	/**
	 * Set by pause and cleared by resume, separately from the host's own onPause and onResume.
	 */
	private boolean isPaused;
	/**
	 * Toggled by the selfShot button; while set, a tap on the preview overlay takes the shot.
	 */
	private boolean selfShotMode;
	private PreviewOverlay previewOverlay;
	private PreviewLayout previewLayout;
	private LocationManager locationManager;
	private ZoomViewController zoomViewController;
	/**
	 * Output URI and request code from the setCaptureMode methods, used after a frame is saved.
	 */
	protected Uri requestOutUri;
	protected int requestCode;
	private View takeShotButton;
	private DelayedShotSequence delayedShotSequence;
	private AntiShakeTakeShotSequence antiShakeTakeShotSequence;
	private TextView countdownLabel;
	private View antiShakeButton;
	private CameraController cameraController;
	private int captureMode = CAPTURE_MODE_NORMAL;
	/**
	 * Passed to every takeShot call and also used to switch off view sound effects.
	 */
	private boolean silentMode;
	private View silentModeButton;
	private View cameraScreen;
	private View selfShot;
	private View toggleSceneModeButton;
	private View toggleCameraButton;
	private View flashModeSelector;
	private ToggleDelayButton toggleDelayButton;

	/**
	 * Copies the content behind source to uri through the content resolver.
	 */
	private static void saveToUri(Context context, Uri source, Uri uri) throws IOException {
		InputStream input = context.getContentResolver().openInputStream(source);
		try {
			BufferedInputStream bufferedInputStream = new BufferedInputStream (input);
			OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
			try {
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
				Utils.copy(bufferedInputStream, bufferedOutputStream);
				// Only the underlying stream is closed, never the buffered wrapper, so without
				// this flush the last buffered bytes would not reach the destination.
				bufferedOutputStream.flush();
			} finally {
				outputStream.close();
			}
		} finally {
			input.close();
		}
	}
	
	/**
	 * The three setters all store the same URI and request code and differ only in the mode they
	 * set.
	 */
	public void setCaptureModeExternalCaptureRequest(Uri uri, int requestCode) {
		this.captureMode = CAPTURE_MODE_EXTERNAL_REQUEST;
		this.requestOutUri = uri;
		this.requestCode = requestCode;
	}
	
	public void setCaptureModeJustMakeShot(Uri uri, int requestCode) {
		this.requestOutUri = uri;
		this.captureMode = CAPTURE_MODE_JUST_MAKE_SHOT;
		this.requestCode = requestCode;
	}
	
	public void setCaptureModeSendToGame(Uri uri, int requestCode) {
		this.requestOutUri = uri;
		this.captureMode = CAPTURE_MODE_SEND_TO_GAME;
		this.requestCode = requestCode;
	}
	
	/**
	 * Returns true, marking the key as handled, only once onViewCreated has created the zoom
	 * controller; before that the key is left to the host.
	 */
	public boolean onVolumeUp(){
		if (zoomViewController != null) {
			zoomViewController.zoomUp();
			return true;
		} else {
			return false;
		}
	}
	
	public boolean onVolumeDown() {
		if (zoomViewController != null) {
			zoomViewController.zoomDown();
			return true;
		} else {
			return false;
		}
	}
	
	
	public CameraSegment(int mode) {
		this.mode = mode;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		locationManager = new LocationManager(activity.getApplicationContext());
		delayedShotSequence = new DelayedShotSequence(activity, this);
		SensorManager sensorManager = (SensorManager)activity.getSystemService(Activity.SENSOR_SERVICE);
		antiShakeTakeShotSequence = new AntiShakeTakeShotSequence(sensorManager, this);
	}
	
	@Override
	public View onCreateView(Context context, LayoutInflater layoutInflater, ViewGroup container) {
		View view = layoutInflater.inflate(R.layout.camera_layout, null);
		return view;
	}
	
	@Override
	public void onViewCreated(Context context, View view) {
		orientationState = new OrientationState(context);

		takeShotButton = view.findViewById(R.id.takeShotButton);
		takeShotButton.setOnClickListener(onTakeShotButtonClickListener);
		
		previewLayout = (PreviewLayout) view.findViewById(R.id.preview_layout);

		// The display rotation is read once here and given to the controller.
		cameraController = new CameraController(context, previewLayout, getActivity().getWindowManager().getDefaultDisplay().getRotation());
		
		FlashModeController flashModeController = new FlashModeController(context, cameraController);
		flashModeController.attachToView(view, R.id.flashModeSelector);
		
		SceneModeController sceneModeController = new SceneModeController(context, cameraController);
		sceneModeController.attachToView(view, R.id.toggleSceneModeButton);

		ToggleCameraController toggleCameraController = new ToggleCameraController(cameraController);
		toggleCameraController.attachToView(view, R.id.toggleCameraButton);
		
		zoomViewController = new ZoomViewController();
		zoomViewController.attachToView(view, R.id.zoomView);
		
		
		captureController = new CaptureController(context, locationManager, orientationState, cameraController);
		captureController.setOnStateChangedListener(onCaptureStateChangeListener);
		
		previewOverlay = (PreviewOverlay) view.findViewById(R.id.previewOverlay);
		previewOverlay.setOnClickListener(onPreviewOverlayClickListener);
		previewOverlay.setOnTouchListener(cameraController);
		
		if (mode == MODE_EMBEDDED) {
			previewOverlay.setViewMargin(context.getResources().getDimensionPixelOffset(R.dimen.mainActivity_topbarHeightHalf));
		}
		
		panelShutter = (PanelShutter) view.findViewById(R.id.shutterScreen);
		
		cameraScreen = view.findViewById(R.id.cameraScreen); 

		silentModeButton = view.findViewById(R.id.silentMode);
		silentModeButton.setOnClickListener(onSilentModeClickListener);
		selfShot = view.findViewById(R.id.selfShot);
		selfShot.setOnClickListener(onSelfShotCheckedChangedListener);
		toggleSceneModeButton = view.findViewById(R.id.toggleSceneModeButton);
		toggleCameraButton = view.findViewById(R.id.toggleCameraButton);
		flashModeSelector = view.findViewById(R.id.flashModeSelector);
		antiShakeButton = view.findViewById(R.id.antiShake);
		antiShakeButton.setOnClickListener(onAntiShakeClickListener);
		
		SensorManager sensorManager = (SensorManager)getActivity().getSystemService(Activity.SENSOR_SERVICE);
        Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		// With no gyroscope the anti-shake button is hidden, so the user cannot select it and
		// takeShot never picks the stillness-gated path.
		if (gyroSensor == null) {
			antiShakeButton.setVisibility(View.GONE);
		}
		
		toggleDelayButton = (ToggleDelayButton) view.findViewById(R.id.toggleDelay);
		countdownLabel = (TextView) view.findViewById(R.id.contdownText);
	}
	

	
	@Override
	public void onStop() {
		if (delayedShotSequence != null) delayedShotSequence.stop();
		if (antiShakeTakeShotSequence != null) antiShakeTakeShotSequence.stop();
	}
	

	
	/**
	 * Marks the segment paused even without a view, but hides the screen and releases the camera
	 * only when the view exists.
	 */
	public void pause() {
		if (!isPaused) {
			isPaused = true;
			View view = getView();
			if (view != null) {
				cameraScreen.setVisibility(View.GONE);
				stop();
			}
		} 					
	}				

	
	public boolean isPaused() {
		return isPaused;
	}
	
	/**
	 * Clears the pause, resets and shows the shutter panel, then reopens the camera; it does
	 * nothing if the segment is not paused.
	 */
	public void resume() {
		if (isPaused) {
			isPaused = false;
			View view = getView();
			if (view != null) {
				cameraScreen.setVisibility(View.VISIBLE);
				panelShutter.stop();
				setShutterVisible(true);
				start();
			}
		}
	}
	
	public void setShutterVisible(boolean shutterVisible) {
		if (panelShutter != null) {
			if (shutterVisible) {
				panelShutter.show();
			} else {
				panelShutter.hide();
			}
		}
	}

	/**
	 * Registered in onResume and unregistered in onPause. A rotation of magnitude 0.5 or more asks
	 * the camera to refocus, but only on API levels above 14.
	 */
	final SensorEventListener sensorListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			
			float r = FloatMath.sqrt(event.values[0] * event.values[0] +
					event.values[1] * event.values[1] +
					event.values[2] * event.values[2]);
			if (r >= 0.5f) {
				if (Build.VERSION.SDK_INT > 14) {
				cameraController.resetFocus();
				}
			}			
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			 
			
		}
	};
	private final OnClickListener onAntiShakeClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			antiShakeButton.setSelected(!antiShakeButton.isSelected());
		}
	};

	/**
	 * Shows the shutter panel again when the camera is released, but only while the view exists.
	 */
	private final Handler<CameraController.CameraReleased> cameraReleasedHandler = new Handler<CameraController.CameraReleased>(CameraController.CameraReleased.class) {
		
		@Override
		protected void handle(CameraController.CameraReleased message) {
			if (getView() != null) {
				panelShutter.show();
			}  			
		}
	};

	private OnClickListener onTakeShotButtonClickListener =  new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			takeShot(false);
		}
	};

	/**
	 * The shot button is disabled from capture start until the frame is saved, whether or not
	 * saving worked. The button changes go through runOnUiThread, so they run on the UI thread
	 * whichever thread calls back.
	 */
	private OnStateChangedListener onCaptureStateChangeListener = new OnStateChangedListener() {
		
		@Override
		public void onCaptureStart() {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					takeShotButton.setEnabled(false);					
				}
			});
		}
		
		
		@Override
		public void onFrameTaken() {
			// Restarts the preview after each capture so the screen shows live frames again.
			cameraController.startPreview();
		}
		
		@Override
		public void onFrameSaved(CardData cardData) {
			// A null cardData means the save failed; a toast is shown and the frame is not passed
			// on.
			if (cardData != null) {
				CameraSegment.this.onFrameSaved(cardData);
			} else {
				Toast.makeText(getActivity(), R.string.capturePhotoFailed_toastText, Toast.LENGTH_LONG).show();
			}
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					takeShotButton.setEnabled(true);					
				}
			});
		}

	};
	
	/**
	 * NORMAL and SEND_TO_GAME start the edit activity with origin 1, and SEND_TO_GAME also sets
	 * its game action. EXTERNAL_REQUEST uses the render action, passes the output URI with origin
	 * 4 and forwards requestCode through startActivityForResult. Any other mode reaches
	 * AssertDebug.fail.
	 */
	protected void proceedFrameSaved(CardData cardData) {
		CommonApp commonApp = CommonApp.Util.getCommonApp(getActivity());
		Class<?> editPictureActivityClass = commonApp.projectClasses().getEditPictureActivityClass();
		Intent intent = new Intent(getActivity(), editPictureActivityClass);
		intent.putExtra("card_data", cardData);
		intent.putExtra("internal_launch", true);
		if ((captureMode == CAPTURE_MODE_NORMAL) || (captureMode == CAPTURE_MODE_SEND_TO_GAME)) {
			if (captureMode == CAPTURE_MODE_SEND_TO_GAME) {
				intent.setAction("mobi.fenririx.mobile.ui.EditPictureActivity.action.game");
			}
			intent.putExtra("origin", Integer.valueOf(1));
			getActivity().startActivity(intent);
		} else if  (captureMode == CAPTURE_MODE_EXTERNAL_REQUEST) {
			intent.setAction("mobi.fenririx.mobile.ui.EditPictureActivity.action.render");
			intent.putExtra("output_uri", requestOutUri);
			intent.putExtra("origin", Integer.valueOf(4));
			getActivity().startActivityForResult(intent, requestCode);
		} else {
		    AssertDebug.fail();
		}
	}

	private OnClickListener onPreviewOverlayClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Camera camera = cameraController.camera();
			// A tap shoots only when the camera is open, no capture is in progress and self-shot
			// mode is on; the shot is flagged as a self shot.
			if ((camera != null) && ((!captureController.isActive())) && (selfShotMode)) {
				takeShot(true);
			}			
		}
	};
	
	/**
	 * The preview surface is enabled before the camera opens; stop does the same steps in reverse,
	 * releasing the camera before its surface is removed.
	 */
	private void start() {

		if (previewLayout != null) previewLayout.enableSurface();
		if (cameraController != null) cameraController.openCamera();
		if (locationManager != null) locationManager.start();
		if (orientationState != null) orientationState.enable();
	}
	
	private void stop() {
		if (cameraController != null) cameraController.releaseCamera();
		if (previewLayout != null) previewLayout.removeSurface();		
		if (locationManager != null) locationManager.stop();		
		if (orientationState != null) orientationState.disable();
	}
	
	/**
	 * A non-zero delay takes precedence over anti-shake: with a 3-second delay and anti-shake
	 * selected, only the countdown runs, and it then captures directly.
	 */
	private void takeShot(boolean selfShot) {
		int delay = toggleDelayButton.getState().toSeconds();
		if ((delay != 0)) {
			delayedShotSequence.start(delay, selfShot);
		} else if (antiShakeButton.isSelected()) {
			antiShakeTakeShotSequence.start(selfShot);
		} else {
			captureController.takeShot(selfShot, silentMode);
		}
	}
	
	private void onFrameSaved(CardData cardData) {
		// The image is copied to the caller's URI and the activity finishes with RESULT_OK. On an
		// IOException the error is only logged and the activity stays open; every other mode goes
		// to proceedFrameSaved.
		if (captureMode == CAPTURE_MODE_JUST_MAKE_SHOT) {
			try {
				saveToUri(getActivity(), cardData.source, requestOutUri);
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			} catch (IOException e) {
				Log.e(e);
			}
		} else {
			proceedFrameSaved(cardData);
		}
	}
	
	private void registerSensorListener() {
		// The refocus listener is registered only when a gyroscope exists.
		SensorManager sensorManager = (SensorManager)getActivity().getSystemService(Activity.SENSOR_SERVICE);
        Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		if (gyroSensor != null) {
			sensorManager.registerListener(sensorListener, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
		}		
	}
	
	private void unregisterSensorListener() {
		SensorManager sensorManager = (SensorManager)getActivity().getSystemService(Activity.SENSOR_SERVICE);
		sensorManager.unregisterListener(sensorListener);
	}
	
	@Override
	public void onResume() {
	    // The sensor listener is registered on every resume, but the camera starts only if pause
	    // has not been called, so a paused segment stays off through host resumes.
	    registerSensorListener();
	    if (!isPaused) {
			panelShutter.show();
			start();
		}
		
	}
	
	@Override
	public void onPause() {
		// Mirrors onResume: the camera is released here only if pause has not already released it.
		unregisterSensorListener();
		if (!isPaused) {
			stop();
		}	    
	}
	
	/**
	 * Maps an intent action to a capture mode with request code 0; an unknown or null action
	 * leaves the current mode, NORMAL by default, in place.
	 */
	public void setCaptureMode(String action, Uri uri) {

        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
        	setCaptureModeExternalCaptureRequest(uri, 0);
        } else if ("mobi.fenririx.mobile.ui.camera.CameraActivityAbstract.ACTION_JUST_MAKE_SHOT".equals(action)) {
        	setCaptureModeJustMakeShot(uri, 0);
        } else if ("mobi.fenririx.mobile.ui.camera.CameraActivityAbstract.ACTION_SEND_TO_GAME".equals(action)) {
        	setCaptureModeSendToGame(uri, 0);
		}
	}
	
	private final OnClickListener onSilentModeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Flips the flag and the button state, then walks the whole view tree so that no view
			// in the segment plays click sounds while silent.
			silentMode = !silentMode;
			silentModeButton.setSelected(silentMode);
			setSilentMode(getView(), silentMode);
		}
		
		
		// Recurses depth-first through every ViewGroup child; a null view ends that branch.
		private void setSilentMode(View view, boolean silentMode) {
			if (view != null) {
				view.setSoundEffectsEnabled(!silentMode);
			} else {
				return;
			}
			if(view instanceof ViewGroup) {
				for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					View childView = ((ViewGroup) view).getChildAt(i);
					setSilentMode(childView, silentMode);
				}
		   
			} 
		}

	};
	
	private final OnClickListener onSelfShotCheckedChangedListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// In self-shot mode the scene, camera toggle and flash controls are hidden, and each
			// of them, along with the overlay, is tagged with the current mode string.
			selfShotMode = !selfShotMode;
			previewOverlay.setSelfShotMode(selfShotMode);
			selfShot.setSelected(selfShotMode);
			int visibility = selfShotMode ? View.INVISIBLE : View.VISIBLE;
			toggleSceneModeButton.setVisibility(visibility);
			toggleCameraButton.setVisibility(visibility);
			flashModeSelector.setVisibility(visibility);
			
			String tag = selfShotMode ? "selfShot" : "not selfShot";
			toggleSceneModeButton.setTag(tag);
			toggleCameraButton.setTag(tag);
			flashModeSelector.setTag(tag);
			previewOverlay.setTag(tag);
		}
	};
	
	private final Handler<CameraController.CameraReady> cameraReadyHandler = new Handler<CameraController.CameraReady>(CameraController.CameraReady.class) {

		@Override
		protected void handle(CameraController.CameraReady message) {
			View view = getView();
			if ((view != null)  && (panelShutter.getVisibility() == View.VISIBLE)) {
				panelShutter.start();
				if (cameraController.getCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					selfShot.setVisibility(View.INVISIBLE);
					previewOverlay.setSelfShotMode(false);
					selfShotMode = false;
				} else {
					selfShot.setVisibility(View.VISIBLE);
				}
			}			
		}
		
	};

}
