/*
 * Hosts a full-screen camera segment: onCreate builds it through the overridable createSegment,
 * registers it and adds its view. It then passes the launching intent's action and MediaStore
 * output URI, so the segment knows how to capture. Volume keys go to the segment first. An OK
 * result from a child activity becomes this activity's own OK result, and the screen then closes.
 * Back closes it without a transition animation.
 */
package mobi.fenririx.mobile.ui.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import mobi.fenririx.common.Log;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;

public class CameraActivity extends BcamDefaultActivity {
    public static final String ACTION_JUST_MAKE_SHOT = "mobi.fenririx.mobile.ui.camera.CameraActivityAbstract.ACTION_JUST_MAKE_SHOT";
    public static final String ACTION_SEND_TO_GAME = "mobi.fenririx.mobile.ui.camera.CameraActivityAbstract.ACTION_SEND_TO_GAME";


    /**
     * Subclasses can override this to supply a segment in another mode; onCreate calls it once,
     * after super.onCreate.
     */
    protected CameraSegment createSegment() {
        return new CameraSegment(CameraSegment.MODE_STANDALONE);
    }

    private CameraSegment cameraSegment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraSegment = createSegment();
        addSegment(cameraSegment);
        View cameraSegmentView = cameraSegment.createView(this, getLayoutInflater());
        addContentView(cameraSegmentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Intent intent = getIntent();
        // When the intent carries no output extra, getParcelableExtra yields null and the segment
        // receives null.
        cameraSegment.setCaptureMode( intent.getAction(), (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result closes the screen; cancelled or other results leave the camera open.
        if( resultCode == Activity.RESULT_OK ) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            result = cameraSegment.onVolumeUp();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            result = cameraSegment.onVolumeDown();
        }
        // Default key handling runs only when the segment did not consume the key, that is when it
        // returned false.
        return result || super.onKeyDown(keyCode, event);
    }

    public void onBackPressed() {
        finish();
        // Passing zero for both animations suppresses the exit transition.
        overridePendingTransition(0, 0);
    }

    protected void onStart() {
        super.onStart();
        Log.toFlurry("Start", "Start type", "Camera");
    }
}
