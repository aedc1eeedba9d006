/*
 * Takes a still photo from the camera held by the CameraController and saves it as a CardData in
 * the public DCIM/Camera folder. takeShot puts GPS and rotation into the camera parameters, then
 * asks either for one preview frame (silent mode) or for a full JPEG shot. The matching callback
 * hands the bytes to a SavePictureTask and reports through OnStateChangedListener in the order
 * onCaptureStart, onFrameTaken, onFrameSaved. The takingPicture flag is shared by all of these:
 * callbacks only save while it is set, and the task's completion callback clears it.
 */
package mobi.fenririx.mobile.ui.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.ui.camera.util.LocationManager;
import mobi.fenririx.mobile.ui.camera.util.OrientationState;

public class CaptureController {
	private final Context context;
	private final LocationManager locationManager;
	private final OrientationState orientationState;
	private final CameraController cameraController;

	/**
	 * Set when a shot starts and cleared by cancelAllCaptureJobs; a frame that arrives while it is
	 * false is dropped without saving.
	 */
	private boolean takingPicture;
	private OnStateChangedListener onStateChangedListener;

	public CaptureController(Context context, LocationManager locationManager, OrientationState orientationState, CameraController cameraController) {
		this.context = context.getApplicationContext();
		this.locationManager = locationManager;
		this.orientationState = orientationState;
		this.cameraController = cameraController;
	}

	public void setOnStateChangedListener(OnStateChangedListener aListener) {
		this.onStateChangedListener = aListener;
	}

	/**
	 * Only clears the flag; a pending camera callback still fires, but its frame is then ignored.
	 */
	public void cancelAllCaptureJobs() {
		takingPicture = false;
	}

	public boolean isActive() {
		return takingPicture;
	}

	public void takeShot(boolean selfShot, boolean silentMode) {
		// Without an open camera the call does nothing, so no listener event fires and the flag
		// keeps its old value.
		if (cameraController.camera() != null) {
			takingPicture = true;

			if (onStateChangedListener != null) {
				onStateChangedListener.onCaptureStart();
			}

			Camera.Parameters parameters = cameraController.camera().getParameters();
			// GPS tags are only set when a location fix is available; otherwise the parameters
			// keep whatever they already held.
			Location location = locationManager.location();
			if (location != null) {
				parameters.setGpsLatitude(location.getLatitude());
				parameters.setGpsLongitude(location.getLongitude());
			}
			int orientation = orientationState.rotation();

			Camera.CameraInfo info = cameraController.getCameraInfo();

			// Front camera image is mirrored, so the device rotation is subtracted
			int rotation;
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Adding 360 keeps the result non-negative: sensor 270 with rotation 90 gives (270
				// - 90 + 360) % 360 = 180.
				rotation = (info.orientation - orientation + 360) % 360;
			} else {
				// Back camera example: sensor 90 plus rotation 270 gives 360 % 360 = 0.
				rotation = (info.orientation + orientation) % 360;
			}

			// The same rotation is also passed to the callbacks, because setRotation only affects
			// JPEG output and a preview frame is saved with this value instead.
			parameters.setRotation(rotation);
			cameraController.camera().setParameters(parameters);

			// Silent mode grabs the next preview frame instead of triggering the shutter, so the
			// saved image has the preview size.
			if (silentMode) {
				cameraController.camera().setOneShotPreviewCallback(new PreviewRecievedCallback(rotation));
			} else {
				cameraController.camera().takePicture(null, null, new JpgRecievedCallback(rotation));
			}

			Log.toFlurry("Camera shot", "selfshot", Boolean.toString(selfShot), "silent", Boolean.toString(silentMode));
		}
	}

	/**
	 * Runs after each save, successful or not: result may be null, for example when savePicture
	 * hit an IOException, and the listener still gets onFrameSaved with it before the flag is
	 * cleared.
	 */
	private final CallbackAsyncTask.Callback<CardData> savePictureTaskCallback = new CallbackAsyncTask.Callback<CardData>() {
		@Override
		public void onFinish(CallbackAsyncTask<CardData> task, CardData result, Throwable throwable) {
			if (throwable != null) {
				Log.e(throwable);
			}

			if (onStateChangedListener != null) {
				onStateChangedListener.onFrameSaved(result);
			}
			cancelAllCaptureJobs();
		}
	};

	private class PreviewRecievedCallback implements Camera.PreviewCallback {
		private final int mOrientation;

		public PreviewRecievedCallback(int aOrientation) {
			mOrientation = aOrientation;
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (takingPicture) {
				// Location is read again here, when the frame arrives, not when the shot was
				// requested.
				SavePictureTask task = new SavePictureTask(locationManager.location(), mOrientation, true, data);
				Camera.Parameters parameters = camera.getParameters();
				// previewFormat and previewSize must be set before execute, because savePicture
				// needs them to decode raw frames.
				task.previewFormat = parameters.getPreviewFormat();
				task.previewSize = parameters.getPreviewSize();
				task.execute(savePictureTaskCallback);

				if (onStateChangedListener != null) {
					onStateChangedListener.onFrameTaken();
				}
			}
		}

	}

	private class JpgRecievedCallback implements Camera.PictureCallback {
		private final int mOrientation;

		public JpgRecievedCallback(int aOrientation) {
			mOrientation = aOrientation;
		}

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (takingPicture) {
				(new SavePictureTask(locationManager.location(), mOrientation, false, data)).execute(savePictureTaskCallback);

				if (onStateChangedListener != null) {
					onStateChangedListener.onFrameTaken();
				}
			}
		}
	}

	/**
	 * Writes the captured bytes to a new file and builds the CardData for it; raw marks YUV
	 * preview data that must be compressed, otherwise the data is already JPEG.
	 */
	private class SavePictureTask extends CallbackAsyncTask<CardData> {
		private final Location location;
		private final int orientation;
		private final boolean raw;
		private final byte[] data;
		private int previewFormat;
		private Camera.Size previewSize;

		public SavePictureTask(Location location, int orientation, boolean raw, byte[] data) {
			this.location = location;
			this.orientation = orientation;
			this.raw = raw;
			this.data = data;
		}

		@Override
		protected CardData doTask() throws Exception {
			CardData card;
			try {
				// An IOException is logged and turned into a null card; other exceptions leave
				// doTask.
				card = savePicture(this.data);
			} catch (IOException e) {
				Log.e(e);
				card = null;
			}
			return card;
		}

        private CardData savePicture(byte[] data) throws IOException {
			long dateTaken = (new Date()).getTime();

			String cameraFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/" + "Camera";
			File cameraPath = new File(cameraFilePath);
			// If mkdirs fails, the FileOutputStream below throws and doTask takes its IOException
			// path.
			if (!cameraPath.exists()) {
				cameraPath.mkdirs();
			}

			String fileName = CardsUtils.generateCardFileName(cameraFilePath);
			File file = new File(fileName);

			OutputStream out = new FileOutputStream(file);
			// 4 KiB buffer; the close in the finally block releases the file even if compression
			// or writing throws.
			BufferedOutputStream bufferredOut = new BufferedOutputStream(out, 4 * 1024);
			try {
				if (raw) {
					// Preview format and size are read from the camera when the frame arrives. The
					// rect covers the whole frame, and the frame is compressed at JPEG quality 90.
					YuvImage yuvImage = new YuvImage(data, previewFormat, previewSize.width, previewSize.height, null);
					Rect rect = new Rect(0, 0, previewSize.width, previewSize.height);
					yuvImage.compressToJpeg(rect, 90, bufferredOut);
				} else {
					// JPEG bytes from the camera are written unchanged.
					bufferredOut.write(data);
				}
				bufferredOut.flush();
			} finally {
				bufferredOut.close();
			}

			CardData card = new CardData();
			card.createTime = dateTaken;
			card.source = Uri.parse(fileName);
			card.cameraPhoto = true;

			if (location != null) {
				card.latitude = location.getLatitude();
				card.longitude = location.getLongitude();
			}

			int exifOrientation;
			// Raw frames carry no EXIF, so the computed rotation in degrees is stored; JPEG files
			// are read back for their EXIF orientation tag, which defaults to ORIENTATION_NORMAL
			// when absent.
			if (raw) {
				card.setOrientation(orientation);
			} else {
				ExifInterface exif = new ExifInterface(fileName);
				exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				card.setOrientation(exifOrientation);
			}

			// Called only after the file is fully written and closed, with the card's fields
			// already filled in.
			CardsUtils.saveSourceInCameraRoll(card, fileName, true, context);

			return card;
		}
	}

	public interface OnStateChangedListener {
		public void onCaptureStart();

		public void onFrameTaken();

		public void onFrameSaved(CardData card);
	}
}
