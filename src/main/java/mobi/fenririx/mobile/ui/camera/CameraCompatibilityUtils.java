/*
 * Reads camera info from the platform and forces the reported orientation to 90 degrees for a few
 * listed device models, leaving all other devices unchanged.
 */
package mobi.fenririx.mobile.ui.camera;

import android.hardware.Camera;
import android.os.Build;

public class CameraCompatibilityUtils {
	
	static public Camera.CameraInfo getCameraInfo(int aCameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo( aCameraId, info );
		// These models get a fixed 90 degree camera orientation
		if (Build.MODEL.equals("LG-P500") || Build.MODEL.equals("LG-P500h")
				|| Build.MODEL.equals("LG-P503")
				|| Build.MODEL.equals("LG-P504")
				|| Build.MODEL.contains("GT-S5830")) {
			info.orientation = 90;
		}
		return info;
	}
}
