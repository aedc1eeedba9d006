/*
 * Keeps a drop-down selector of camera modes in step with what the current camera supports, and
 * applies the user's choice to that camera. Subclasses supply how to read the supported and
 * current modes from Camera.Parameters and how to set a mode. Whenever the camera or the attached
 * view changes, updateView filters the given button states down to the supported modes and selects
 * the one that matches the camera's current mode. A selection writes the chosen mode back into the
 * camera's parameters.
 */
package mobi.fenririx.mobile.ui.camera.controller;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.camera.CameraController;
import mobi.fenririx.mobile.ui.common.widget.DropDownList;

public abstract class CameraModeController {
	private final Context context;
	/**
	 * Full button list in display order; mButtonStates is the filtered subset, and its indexes
	 * match the selector's items.
	 */
	private final List<ButtonState> initialButtonStates;
	private List<ButtonState> mButtonStates;
	private DropDownList selector;
	private Camera camera;
	private DropDownList.OnItemSelectedListener onModeSelectedListener = new DropDownList.OnItemSelectedListener() {
		@Override
		public void onItemSelected(DropDownList view, int index) {
			mCurentModeIndex = index;
			onCurrentModeChanged();
		}
	};

	public CameraModeController(Context context, CameraController cameraController, List<ButtonState> initialButtonStates) {
		this.context = context.getApplicationContext();
		this.initialButtonStates = initialButtonStates;
		camera = cameraController.camera();
	}

	/**
	 * Both handlers take the camera from the message's controller, so if camera() returns null
	 * after a release the selector is hidden.
	 */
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
		selector = (DropDownList) view.findViewById(viewResId);
		selector.setOnItemSelectedListener(onModeSelectedListener);
		updateView();
	}

	public void setCamera(Camera aCamera) {
		this.camera = aCamera;
		updateView();
	}

	/**
	 * -1 means the camera's current mode matched no shown button.
	 */
	private int mCurentModeIndex = -1;

	private void updateView() {
		if (selector != null) {
			Camera.Parameters parameters = camera != null ?
					camera.getParameters() : null;
			List<String> supportedModes = parameters != null ?
					supportedModes(parameters) : null;

			List<Integer> stateDrawableIds = new ArrayList<Integer>();

			// With one or zero supported modes there is nothing to choose, so the selector is
			// hidden. Example: buttons [auto, on, off] with supported [auto, off, torch] give
			// buttons [auto, off]; a current mode of off selects index 1.
			if (supportedModes != null && supportedModes.size() > 1) {
				// A view tagged selfShot keeps whatever visibility was set elsewhere.
				if (!"selfShot".equals(selector.getTag())) {
					selector.setVisibility(View.VISIBLE);
				}
				mButtonStates = new ArrayList<ButtonState>();
				for (ButtonState state : initialButtonStates) {
					if (supportedModes.contains(state.mode)) {
						mButtonStates.add(state);
						stateDrawableIds.add(state.drawableId);
					}
				}

				selector.setDrawableIds(stateDrawableIds);

				mCurentModeIndex = -1;
				String currentMode = currentMode(parameters);
				for (int i = 0; i < mButtonStates.size(); i++) {
					if (mButtonStates.get(i).mode.equals(currentMode)) {
						mCurentModeIndex = i;
						break;
					}
				}
				selector.setCurrentItemIndex(mCurentModeIndex);
			} else {
				selector.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void onCurrentModeChanged() {
		Camera.Parameters parameters = camera.getParameters();
		// Any runtime failure, including parameters the camera rejects or an index of -1, shows a
		// not-supported toast instead of crashing.
		try {
			String newMode = mButtonStates.get(mCurentModeIndex).mode;
			setMode(parameters, newMode);
			camera.setParameters(parameters);
		} catch (RuntimeException e) {
			Toast.makeText(context, R.string.notSupported_toastText, Toast.LENGTH_LONG).show();
		}
	}

	protected abstract String currentMode(Camera.Parameters parameters);

	protected abstract List<String> supportedModes(Camera.Parameters parameters);

	protected abstract void setMode(Camera.Parameters parameters, String mode);

	public static class ButtonState {
		public final int drawableId;
		public final String mode;

		public ButtonState(String aMode, int aDrawableId) {
			mode = aMode;
			drawableId = aDrawableId;
		}
	}
}
