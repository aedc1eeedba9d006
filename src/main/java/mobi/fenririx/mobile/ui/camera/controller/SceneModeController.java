/*
 * Supplies scene settings to the shared CameraModeController. Four button states pair a Camera
 * scene mode with its icon, and the overrides read the current mode, list the supported modes and
 * write a chosen one through Camera.Parameters.
 */
package mobi.fenririx.mobile.ui.camera.controller;

import android.content.Context;
import android.hardware.Camera;

import java.util.Arrays;
import java.util.List;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.camera.CameraController;

/** The scene selector: auto, portrait, night and beach, as far as the camera has them. */
public class SceneModeController extends CameraModeController {

    public SceneModeController(Context context, CameraController cameraController) {
        super(context, cameraController, Arrays.asList(
                new ButtonState(Camera.Parameters.SCENE_MODE_AUTO, R.drawable.camera_scene_auto),
                new ButtonState(Camera.Parameters.SCENE_MODE_PORTRAIT, R.drawable.camera_scene_portrait),
                new ButtonState(Camera.Parameters.SCENE_MODE_NIGHT, R.drawable.camera_scene_night),
                new ButtonState(Camera.Parameters.SCENE_MODE_BEACH, R.drawable.camera_scene_beach)));
    }

    @Override
    protected String currentMode(Camera.Parameters parameters) {
        return parameters.getSceneMode();
    }

    @Override
    protected List<String> supportedModes(Camera.Parameters parameters) {
        // getSupportedSceneModes gives null when the camera has no scene modes, so null rather
        // than an empty list reaches the base class.
        return parameters.getSupportedSceneModes();
    }

    @Override
    protected void setMode(Camera.Parameters parameters, String mode) {
        parameters.setSceneMode(mode);
    }
}
