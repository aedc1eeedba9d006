/*
 * Supplies flash settings to the shared CameraModeController. The constructor pairs four Camera
 * flash modes with their icons, and the overrides read the current mode, list the camera's
 * supported modes and write a chosen mode through Camera.Parameters.
 */
package mobi.fenririx.mobile.ui.camera.controller;

import android.content.Context;
import android.hardware.Camera;

import java.util.Arrays;
import java.util.List;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.camera.CameraController;

/** The flash selector: auto, on, off and torch, as far as the camera has them. */
public class FlashModeController extends CameraModeController {

    public FlashModeController(Context context, CameraController cameraController) {
        super(context, cameraController, Arrays.asList(
                new ButtonState(Camera.Parameters.FLASH_MODE_AUTO, R.drawable.camera_flash_auto),
                new ButtonState(Camera.Parameters.FLASH_MODE_ON, R.drawable.camera_flash_on),
                new ButtonState(Camera.Parameters.FLASH_MODE_OFF, R.drawable.camera_flash_off),
                new ButtonState(Camera.Parameters.FLASH_MODE_TORCH, R.drawable.camera_flash_torch)));
    }

    @Override
    protected String currentMode(Camera.Parameters parameters) {
        return parameters.getFlashMode();
    }

    @Override
    protected List<String> supportedModes(Camera.Parameters parameters) {
        // getSupportedFlashModes gives null on cameras without flash, so null rather than an empty
        // list reaches the base class.
        return parameters.getSupportedFlashModes();
    }

    @Override
    protected void setMode(Camera.Parameters parameters, String mode) {
        parameters.setFlashMode(mode);
    }
}
