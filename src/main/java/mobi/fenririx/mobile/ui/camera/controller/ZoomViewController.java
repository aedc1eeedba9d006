/*
 * Binds a ZoomView to the camera's zoom: the view's range and position are read from the current
 * camera's parameters, and each zoom change from the view is written back to the camera. The
 * camera is replaced through setCamera or through the ready and released messages, and each
 * replacement refreshes the view.
 */
package mobi.fenririx.mobile.ui.camera.controller;

import android.hardware.Camera;
import android.view.View;

import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.ui.camera.CameraController;
import mobi.fenririx.mobile.ui.camera.widget.ZoomView;

public class ZoomViewController {
	private ZoomView zoomView;
	private Camera camera;

	private final ZoomView.OnZoomChangedListener mOnZoomChangedListener = new ZoomView.OnZoomChangedListener() {
		@Override
		public void onZoomChanged(int aZoomLevel) {
			setZoomLevel(aZoomLevel);
		}
	};

	private final Handler<CameraController.CameraReady> cameraReadyHandler = new Handler<CameraController.CameraReady>(
			CameraController.CameraReady.class) {
		@Override
		protected void handle(CameraController.CameraReady message) {
			setCamera(message.cameraController.camera());
		}
	};

	private final Handler<CameraController.CameraReleased> cameraReleasedHandler = new Handler<CameraController.CameraReleased>(
			CameraController.CameraReleased.class) {
		@Override
		protected void handle(CameraController.CameraReleased message) {
			setCamera(message.cameraController.camera());
		}
	};

	public void attachToView(View view, int viewResId) {
		zoomView = (ZoomView) view.findViewById(viewResId);
		zoomView.setOnZoomChangedListener(mOnZoomChangedListener);
		updateView();
	}

	public void setCamera(Camera aCamera) {
		camera = aCamera;
		updateView();
	}

	/**
	 * zoomUp and zoomDown need attachToView to have run first, because zoomView is null until
	 * then.
	 */
	public void zoomUp() {
		zoomView.zoomUp();
	}

	public void zoomDown() {
		zoomView.zoomDown();
	}

	private void updateView() {
		if (zoomView != null) {
			Camera.Parameters parameters = camera != null ?
					camera.getParameters() : null;

			// Zoom runs from 0 to getMaxZoom; a camera without zoom, or with a max of 0, hides the
			// view with GONE so it takes no layout space.
			if (parameters != null && parameters.isZoomSupported() && parameters.getMaxZoom() > 0) {
				if (!"selfShot".equals(zoomView.getTag())) {
					zoomView.setVisibility(View.VISIBLE);
				}
				zoomView.setMax(parameters.getMaxZoom());
				zoomView.setMin(0);
				zoomView.setPosition(parameters.getZoom());
			} else {
				zoomView.setVisibility(View.GONE);
			}
		}
	}

	private void setZoomLevel(int aZoomLevel) {
		// Changes that arrive while no camera is set are dropped.
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setZoom(aZoomLevel);
			camera.setParameters(parameters);
		}
	}
}
