/*
 * Owns the single android.hardware.Camera used by the preview. It picks a back-facing camera at
 * construction, then opens and configures it: display rotation, focus mode, picture size and
 * preview size. The preview starts once both the camera and the layout's surface are ready,
 * whichever comes second. Taps on the preview become a one-shot autofocus on the tapped region.
 * CameraReady and CameraReleased messages are posted after opening and releasing. The camera field
 * is shared between UI callbacks and the synchronized open, release and preview methods.
 */
package mobi.fenririx.mobile.ui.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.message.Message;
import mobi.fenririx.mobile.ui.camera.widget.PreviewLayout;

public class CameraController implements View.OnTouchListener {

	private Camera camera;
	private final int displayRotation;
	/**
	 * Degrees, one of 0, 90, 180 or 270, set in setupCamera and reused for preview size choice and
	 * tap mapping.
	 */
	private int cameraRotation;
	private final DisplayMetrics displayMetrics;
	private final PreviewLayout previewLayout;
	private String mFocusMode;
	/**
	 * Index passed to Camera.open; toggleCamera flips it between 0 and 1.
	 */
	private int mCurrentCameraId;
	private final int mNumberOfCameras;
	private final GestureDetector gestureDetector;

	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		public void surfaceCreated(SurfaceHolder holder) {
		}

		// Both this callback and setupCamera call startPreview, because either the surface or the
		// camera can be ready first.
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		    startPreview();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		    stopPreview();
		}
	};

	public CameraController(Context context, PreviewLayout previewLayout, int dispalyRotation) {
		gestureDetector = new GestureDetector(context, mGestureListener);
	    displayMetrics = context.getResources().getDisplayMetrics();
	    displayRotation = dispalyRotation;
	    this.previewLayout = previewLayout;
	    previewLayout.setSurfaceListenerCallback(surfaceCallback);
		mNumberOfCameras = Camera.getNumberOfCameras();
		// With several back-facing cameras the loop keeps the last one; with none the id stays at
		// 0.
		for (int i = 0; i < mNumberOfCameras; i++) {
			Camera.CameraInfo cameraInfo = CameraCompatibilityUtils.getCameraInfo(i);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				mCurrentCameraId = i;
			}
		}
	}
	
	/**
	 * A null list counts as unsupported.
	 */
	public static boolean isSupported(String value, List<String> supported) {
		return supported == null ? false : supported.indexOf(value) >= 0;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void focusArea(int x, int y) {
		final float aFocusRadius = 1.0F;
	    // Map screen pixels into the camera's -1000..1000 area space, following rotation and mirroring.
	    Matrix matrix = new Matrix();
	    boolean mirror = getCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	    matrix.setScale(mirror ? -1 : 1, 1);
	    matrix.postRotate(cameraRotation);
	    matrix.postScale(displayMetrics.widthPixels / 2000f, displayMetrics.heightPixels / 2000f);
	    matrix.postTranslate(displayMetrics.widthPixels / 2f, displayMetrics.heightPixels / 2f);
	    // The matrix is built camera-to-screen (mirror, rotate, scale 2000 units to the screen,
	    // move the origin to the centre) and then inverted. Example: back camera, rotation 0,
	    // 1080x1920 screen; a tap at (540, 960) maps to (0, 0) and (1080, 1920) maps to (1000,
	    // 1000).
	    matrix.invert(matrix);
	    float[] point = {x, y};
	    matrix.mapPoints(point);
	    // With radius 1.0 the square spans 20 units around the mapped point.
	    Rect focusRect = calculateTapArea(point[0], point[1], aFocusRadius);
	    // Clipping keeps the area inside the valid range, e.g. a point at x=995 gives 985..1000.
	    focusRect.intersect(-1000, -1000, 1000, 1000);
	    
	    Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        
        List<Camera.Area> focusList = new ArrayList<Camera.Area>();
        Camera.Area focusArea = new Camera.Area(focusRect, 1000); 
        focusList.add(focusArea); 

        parameters.setFocusAreas(focusList);

        // Any failure here is swallowed and the tap is ignored.
        try {
            camera.setParameters(parameters);
            camera.autoFocus(null);
        } catch (Throwable t) { }
	}

	
	/**
	 * Returns a square of half-side focusAreaSize * coefficient; x=100, y=-50, coefficient 1 gives
	 * (90, -60, 110, -40).
	 */
	private Rect calculateTapArea(float x, float y, float coefficient) {
		final int focusAreaSize = 10;
	    final int areaSize = (int)(focusAreaSize * coefficient);
	    
	    int left = Math.round(x - areaSize);
	    int right = Math.round(x + areaSize);
	    int top = Math.round(y - areaSize);
	    int bottom = Math.round(y + areaSize);

	    return new Rect(left, top, right, bottom);
	}

	/**
	 * Does nothing if a camera is already open or the device has none. If Camera.open throws,
	 * camera stays null and no CameraReady is posted.
	 */
	public synchronized void openCamera() {
		if (camera == null && mNumberOfCameras > 0) {
		    try {
		    	setupCamera(Camera.open(mCurrentCameraId));
		    } catch (RuntimeException e) {
		    	// camera unavailable: stay without a camera
		    }
		}
	}
	
	public Camera toggleCamera() {
		releaseCamera();
		// Maps id 0 to 1 and 1 to 0; returns null when the other camera could not be opened.
		mCurrentCameraId = 1 - mCurrentCameraId;
		openCamera();
		return camera;
	}

	public Camera camera() {
	    return camera;
	}
	
	public synchronized void releaseCamera() {
		if (camera != null) {
			// The preview callback is cleared before stopping and releasing. The field is nulled
			// before CameraReleased is posted, so listeners see no camera.
			camera.setPreviewCallback(null);
			stopPreview();
			camera.release();
			camera = null;
			new CameraReleased(this).post();
		}
	}
	
	public boolean hasFrontCamera() {
	    // Infers a front camera from the camera count alone.
	    return this.mNumberOfCameras >= 2;
	}

	public synchronized void startPreview() {
	    // Waits silently if the surface or camera is missing; the other side's later call starts
	    // the preview.
	    if (previewLayout.isSurfaceReady() && camera != null) {
	        try {
	            camera.setPreviewDisplay( previewLayout.getSurfaceView().getHolder());
	            camera.startPreview();
	        } catch (IOException e) {
	            // A failure to attach the surface is rethrown unchecked.
	            throw new RuntimeException(e);
	        }
	    }
	}

	public synchronized void stopPreview() {
	    if (camera != null) {
	    	camera.stopPreview();
	    }
	}

	
	public Camera.CameraInfo getCameraInfo() {
		return CameraCompatibilityUtils.getCameraInfo(mCurrentCameraId); 
	}

	private synchronized void setupCamera(Camera camera) {
		// Precondition: no camera is held; openCamera checks for null before calling this.
		AssertDebug.isNull(this.camera);
		this.camera = camera;
		Camera.CameraInfo cameraInfo = CameraCompatibilityUtils.getCameraInfo(mCurrentCameraId);
		
		int rotation = 0;
    	switch (displayRotation) {
    		case Surface.ROTATION_0:
    			rotation = 0;
    			break;
    		case Surface.ROTATION_90:
    			rotation = 90;
    			break;
        	case Surface.ROTATION_180:
    			rotation = 180;
    			break;
    		case Surface.ROTATION_270:
    			rotation = 270;
    			break;
    	}
    	// Example: front camera with orientation 270 at ROTATION_90 gives (270+90)%360=0, then
    	// (360-0)%360=0; a back camera with orientation 90 at ROTATION_0 gives 90.
    	if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
    		cameraRotation = (cameraInfo.orientation + rotation) % 360;
    		cameraRotation = (360 - cameraRotation) % 360;  // compensate the mirror
    	} else {  // back-facing
    		cameraRotation = (cameraInfo.orientation - rotation + 360) % 360;
    	}
    	camera.setDisplayOrientation(cameraRotation);

	    Camera.Parameters parameters = camera.getParameters();
	    // setupPreviewSize relies on cameraRotation computed above, so the rotation step must come
	    // first.
	    setupAutoFocus(parameters);
	    setupPictureSizes(parameters);
	    setupPreviewSize(parameters);
	    camera.setParameters(parameters);
	    // Starts at once if the surface already exists; otherwise surfaceChanged starts it later.
	    startPreview();
	    new CameraReady(this).post();
	}


	public final class CameraReady extends Message {
		public final CameraController cameraController;
		CameraReady(CameraController cameraController){
			this.cameraController = cameraController;
		}
	}

	public final class CameraReleased extends Message {
		public final CameraController cameraController;
		CameraReleased(CameraController cameraController){
			this.cameraController = cameraController;
		}
	}

	private void setupAutoFocus(Camera.Parameters parameters) {
		parameters.setFocusMode( getFocusMode( parameters ));
	}

	/**
	 * Prefers continuous-picture focus, then auto, else keeps the camera's current mode; the
	 * choice is also stored in mFocusMode.
	 */
	public String getFocusMode( Camera.Parameters parameters ) {
		List<String> focusModes = parameters.getSupportedFocusModes();
		mFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
    	if( !isSupported(mFocusMode, focusModes) ) {
    		if( isSupported(Camera.Parameters.FOCUS_MODE_AUTO, focusModes) ) {
    			mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
    		} else {
    			mFocusMode = parameters.getFocusMode();
    		}
    	}
    	return mFocusMode;
	}

	private void setupPreviewSize(Camera.Parameters parameters) {
		int idealWidth  = displayMetrics.widthPixels;
		int idealHeight = displayMetrics.heightPixels;

		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes(); 
		Camera.Size aSize = null;
	    int lastDist = Integer.MAX_VALUE;
		for( Camera.Size size : previewSizes ) {
			int currentDist;
			// At 90 or 270 degrees the preview's width runs along the screen's height, so
			// dimensions are swapped before comparing. Example: 1080x1920 screen, rotation 90:
			// size 1920x1080 scores 0.
			if( cameraRotation%180 == 0 ) {
				currentDist = Math.abs(idealWidth - size.width) + Math.abs(idealHeight - size.height);
			} else {



				currentDist = Math.abs(idealWidth - size.height) + Math.abs(idealHeight - size.width);
			}
			// Strict less-than keeps the first of equally close sizes.
			if( currentDist < lastDist ) {
				aSize = size;
				lastDist = currentDist;
			}
		}
	    parameters.setPreviewSize(aSize.width, aSize.height);
	    // The layout gets the chosen size together with the rotation so it can size the surface.
	    previewLayout.setPreviewSize(aSize.width, aSize.height, cameraRotation );
	}

	private void setupPictureSizes(Camera.Parameters parameters) {
		List<Camera.Size> aSizeList = parameters.getSupportedPictureSizes();

		if( aSizeList != null ) {
			// largest size first
			Collections.sort( aSizeList, new Comparator<Camera.Size>() {

				public int compare(Camera.Size lhs, Camera.Size rhs) {
					int result;
					if( lhs.width < rhs.width ) {
						result = -1;
					} else if( lhs.width == rhs.width ) {
						result = 0;
					} else {
						result = 1;
					}
					if( result == 0 ) {
						if( lhs.height < rhs.height ) {
							result = -1;
						} else if( lhs.height == rhs.height ) {
							result = 0;
						} else {
							result = 1;
						}
					}
					return -result;
				}
			});
			aSizeList = filterSizes( aSizeList );
			
			// Index 0 is the largest surviving size.
			int i = 0;
			if( Build.MODEL.equalsIgnoreCase("Desire HD") ) {
				// Desire HD uses the second largest size
				i = 1;
			} 

			parameters.setPictureSize(aSizeList.get(i).width,aSizeList.get(i).height);
		}
	}
		
	/**
	 * The device filter runs first, then the ratio filter. If the ratio filter leaves nothing, the
	 * device-filtered list is used. If that is also empty, the full list is used, so the result is
	 * non-empty whenever the input is.
	 */
	private List<Camera.Size> filterSizes(List<Camera.Size> aSizeList) {
		List<Camera.Size> result = filterByDevice(aSizeList);
		List<Camera.Size> tmpResult = filterByRatio(result);
		if( tmpResult.isEmpty() ) {
			if( !result.isEmpty() ) {
				tmpResult = result;
			} else {
				tmpResult = aSizeList;
			}
		}
		return tmpResult;
	}

	
	private List<Camera.Size> filterByRatio(List<Camera.Size> aSizeList) {
		List<Camera.Size> result = new ArrayList<Camera.Size>();
		final float delta = 0.01F;
		// Screen ratio is height over width while sizes use width over height. A 1080x1920 screen
		// gives 1.778, so 1920x1080 passes and 1600x1200 (1.333) does not.
		float screenRatio = (float)displayMetrics.heightPixels/displayMetrics.widthPixels;
		for(Camera.Size aSize:aSizeList) {
			float ratio    				   = (float)aSize.width/aSize.height;
			if( Math.abs(ratio-screenRatio) <= delta ) {
				result.add(aSize);
			}
		}
		return result;
	}

	private List<Camera.Size> filterByDevice(List<Camera.Size> aSizeList)  {
		List<Camera.Size> result = new ArrayList<Camera.Size>();

		// On one listed model only sizes within 0.01 of a 1.777 ratio are kept, and 1280x960 is
		// excluded on the front camera.
		if(  "Nexus 4".equals(Build.MODEL)) {
			final float NexusMax = 1280;
			final float maxRatio = 1.777F; 
			final float deltaRatio = 0.01F;
			for(Camera.Size aSize:aSizeList) {
				Camera.CameraInfo info = CameraCompatibilityUtils.getCameraInfo( mCurrentCameraId );
				if(     ( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && aSize.height == (NexusMax*3/4) && aSize.width == NexusMax )			// 1280 x 960
						||
						( Math.abs( (float)aSize.width/aSize.height - maxRatio ) > deltaRatio )	// not 16:9
				  ) {
					continue;
				}
				result.add( aSize );	 
			}
		} else {
			result.addAll( aSizeList );
		}

		return result;
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		// Views tagged selfShot get their touches passed through; every other view feeds the
		// gesture detector for tap-to-focus.
		if ("selfShot".equals(v.getTag())) {
			return false;
		} else {
			return gestureDetector.onTouchEvent(event);
		}
	}

	
	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The tap is consumed whenever a camera is open, even when tap focus is unsupported or
			// the API level is too low. Raw screen coordinates match the display-metrics mapping
			// in focusArea.
			if( camera != null && camera.getParameters() != null) {
				List<String> focusModes = camera().getParameters().getSupportedFocusModes();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
						isSupported( Camera.Parameters.FOCUS_MODE_AUTO, focusModes )) {
					focusArea((int)e.getRawX(), (int)e.getRawY());
				}
				return true;
			}
			return false;
		}

	};

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void resetFocus() {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			String focusMode = parameters.getFocusMode();
			if (Camera.Parameters.FOCUS_MODE_AUTO.equalsIgnoreCase(focusMode)) {
				camera.cancelAutoFocus();
				setupAutoFocus(parameters);
                parameters.setFocusAreas(null);
                camera.setParameters(parameters);
			}
		}
	}

}
