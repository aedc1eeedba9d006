/*
 * Shows one user's profile by building a ProfileOfRandomUserSegment and using its view as the
 * whole screen. The user arrives in the intent either as a parcelled BCUser or as a user id. Every
 * touch on the layout's gesture_detector view is fed to a GestureDetector driven by
 * closingGestureListener. When the activity is opened from a push notification, either at creation
 * or through a new intent, it clears notifications, logs the click and hands the notification type
 * to PromoteUtils.
 */
package mobi.fenririx.mobile.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import mobi.fenririx.mobile.common.GcmIntentServiceValentine;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.GestureDetectorLayout;
import mobi.fenririx.mobile.ui.dialogs.PromoteUtils;
import mobi.fenririx.valentine.R;

public class ProfileActivity extends BcamDefaultActivity {
	public static final String BCUSER = "BCUSER";
	public static final String BCUSER_ID = "BCUSER_ID";
	private GestureDetector gestureDetector;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only reads the notification extras, independent of the user extras below.
		handleNotifications(getIntent());
		
		Intent intent = getIntent();
        BCUser user = intent.getParcelableExtra(BCUSER);
        String userId = intent.getStringExtra(BCUSER_ID);
        ProfileOfRandomUserSegment segment;
        // A full BCUser takes precedence over a bare id; with neither extra the activity throws
        // and does not start.
        if (user!=null){
        	segment = new ProfileOfRandomUserSegment();
        	segment.setUser(user);
        } else if (userId!=null){
        	segment = new ProfileOfRandomUserSegment();
            segment.setUserId(userId);
        } else {
        	throw new IllegalArgumentException("User should be defined");
        }
        addSegment(segment);
        
        View contentView = segment.createView(this, getLayoutInflater());
        setContentView( contentView );

        GestureDetectorLayout gestureDetectorLayout = (GestureDetectorLayout) contentView.findViewById(R.id.gesture_detector);
        this.gestureDetector = new GestureDetector(this, closingGestureListener);
        // Double taps and long presses are turned off, so only the remaining gestures reach the
        // listener.
        gestureDetector.setOnDoubleTapListener(null);
        gestureDetector.setIsLongpressEnabled(false);
        gestureDetectorLayout.setTouchListener(onTouchListener);
	}
	
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            // Returning false leaves the event unconsumed, so the views under the layout still
            // receive it.
            return false;
        }
    };
	
	private void handleNotifications(Intent intent){
		if (intent.getBooleanExtra("notifications", false)){
			GcmIntentServiceValentine.clearAll(this);
			
			HashMap<String, String> params = new HashMap<String, String>();
			String type = intent.getStringExtra("notifications_type");
			// The type is null when the extra is missing; it is logged and passed to PromoteUtils
			// as it is.
			params.put("type", type);
			FlurryAgent.logEvent("Push Notification Clicked", params);
			
			PromoteUtils.showForEvent(this, type);
		}
	}
	

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent only triggers notification handling; the user shown does not change.
		handleNotifications(intent);
	}
}
