/*
 * Wires a button that switches between cameras and shows it only when the CameraController reports
 * a front camera. Visibility is checked once, in attachToView, and each click toggles the camera
 * and logs the action.
 */
package mobi.fenririx.mobile.ui.camera.controller;

import android.view.View;

import mobi.fenririx.common.Log;
import mobi.fenririx.mobile.ui.camera.CameraController;

public class ToggleCameraController {
	private final CameraController cameraController;
	private View button;

	public ToggleCameraController(CameraController cameraController) {
		this.cameraController = cameraController;
	}

	public void attachToView(View view, int viewResId) {
		button = view.findViewById(viewResId);
		button.setOnClickListener(onButtonClickListener);
		updateView();
	}

	private final View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cameraController.toggleCamera();
			Log.toFlurry("Camera actions", "action", "switch camera");
		}
	};

	/**
	 * Only called from attachToView, so visibility is not refreshed after that.
	 */
	private void updateView() {
		if (button != null) {
			if (cameraController.hasFrontCamera()) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.INVISIBLE);
			}
		}
	}
}
