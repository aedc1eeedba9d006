/*
 * Provides the common base for these screens: an optional rounded-corner foreground over the
 * content frame, a picture loader created on demand, and a left-to-right fling that closes the
 * screen. The loader is held only weakly, so a new one is built whenever the previous instance has
 * been collected. Fling thresholds are static fields recomputed from display density in each
 * onCreate, so every instance shares the values of the most recent one. Analytics sessions open in
 * onStart and close in onStop, and both back navigation and finishWithAnimation play the same exit
 * animation. To drop the rounded corners, hideRoundCorners must run before this class's onCreate
 * reads the flag.
 */
package mobi.fenririx.mobile.ui.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;

import mobi.fenririx.common.Utils;
import mobi.fenririx.common.segment.SegmentedActivity;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;

public class BcamDefaultActivity extends SegmentedActivity implements PictureLoader.PictureLoaderProvider {
    /**
     * Both thresholds are in density-independent pixels and are converted to pixels in onCreate.
     */
    private static final int MIN_DISTANCE_FOR_FLING = 25;      // dips
    private static final int MIN_FLING_VELOCITY = 400; // dips
    
    /**
     * Static, so shared by all instances; it stays zero until the first onCreate.
     */
    private static int mFlingDistance;
    private static int mMinimumVelocity;
    
    /**
     * A weak reference lets the loader be collected when no caller holds it, and getPictureLoader
     * then builds a fresh one.
     */
    private WeakReference<PictureLoader> pictureLoaderReference;
    
    /**
     * Does nothing unless the window content view is a FrameLayout; FILL gravity stretches the
     * drawable over the whole content.
     */
    public static void setupForeground(Activity activity) {
        View view = activity.getWindow().findViewById(android.R.id.content);
        if (view instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) view;
            Drawable drawable = activity.getResources().getDrawable(R.drawable.background_0);
            
            frameLayout.setForeground(drawable);
            frameLayout.setForegroundGravity(Gravity.FILL);
        }
    }
    
    @Override
    public PictureLoader getPictureLoader() {
        PictureLoader pictureLoader = null;
        
        if (pictureLoaderReference != null) {
            pictureLoader = pictureLoaderReference.get();
        }
        
        // This covers both the first call and a loader that the garbage collector has already
        // reclaimed.
        if (pictureLoader == null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // The thread count depends on the currently active network, so a rebuilt loader may
            // use a different count than the previous one.
            pictureLoader = new PictureLoader(this, 16, Utils.threadCountForNetwork(connectivityManager.getActiveNetworkInfo()));
            
            pictureLoaderReference = new WeakReference<PictureLoader>(pictureLoader);
        }
        
        return pictureLoader;
    }
    
    /**
     * It is read only in onCreate, so changing it later has no effect on the current screen.
     */
    protected boolean useRoundedCorners = true;
    
    protected final GestureDetector.OnGestureListener closingGestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Kept as a fallback start point for when onFling is given a null first event.
        protected MotionEvent lastDownEvent = null;
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null) {
                e1 = lastDownEvent;
            }
            
            if (e1 != null && e2 != null) {
                float dX = e2.getX() - e1.getX();
                float dY = e2.getY() - e1.getY();
                
                // Only positive velocity and a positive dX close the screen, so only left-to-right
                // flings count. At density 2 the limits are 800 px/s and 50 px, so velocityX 1000
                // with dX 120 and dY 30 closes the screen.
                if (Math.abs(velocityX) > Math.abs(velocityY)) { // left-right fling
                    if (velocityX > mMinimumVelocity // fast enough
                            && Math.abs(dX) > Math.abs(dY) // mostly horizontal
                            && dX > mFlingDistance // far enough
                    ) {
                        onClosingGesture();
                    }
                }
                
                // The fling is reported as handled whenever both events exist, even if it was too
                // slow or too short to close.
                return true;
                
            } else {
                return false;
            }
        }
        
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true is needed for the detector to go on and report the fling.
            lastDownEvent = e;
            return true;
        };
    };
    
    /**
     * Subclasses can override this to close in some other way.
     */
    protected void onClosingGesture() {
        onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The flag is checked after super.onCreate, so a subclass has to clear it before calling
        // this method.
        if (useRoundedCorners) {
            setupForeground(this);
        }
        
        final float density = getResources().getDisplayMetrics().density;
        mMinimumVelocity = (int) (MIN_FLING_VELOCITY * density);
        mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after super.onBackPressed so that the finishing transition uses these
        // animations.
        overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The session is paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this, CommonApp.Util.getCommonApp(this).getFlurryApiKey());
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void finishWithAnimation() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
    }
    
    protected void hideRoundCorners() {
        useRoundedCorners = false;
    }
}
