/*
 * Shows an image with a dimmed overlay while it is being touched, by inflating a layout that holds
 * an ImageView and an overlay view. A touch listener on the image posts a delayed show message to
 * a Handler, and releasing the touch either cancels that message or fades the overlay out. A few
 * ImageView attributes are copied from this widget's own XML attributes onto the inner image, and
 * onMeasure sizes the overlay to the image's padded area.
 */
package mobi.fenririx.mobile.ui.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Field;

import mobi.fenririx.mobile.common.R;

/**
 * Custom image button that will show a dimmed shadow upon touch
 */
public class ShadowImageButton extends FrameLayout {
	private View mTouchOverlay;
	private ImageView mImageView;

	private ShadowAlphaHelper shadowHelper;
	
	private AlphaAnimation mFadeoutAnimation;
	
	/**
	 * Bound to the looper of the thread that builds the view, so overlay changes run there in
	 * message order.
	 */
	private final Handler mHandler;
	/**
	 * In milliseconds; a tap released within 75 ms cancels the show message, so the overlay never
	 * appears.
	 */
	private final static int SHOW_OVERLAY_DELAY = 75;
	private final static int HIDE_OVERLAY_DURATION = 400;
	private final static int MESSAGE_SHOW_OVERLAY = 1;
	private final static int MESSAGE_HIDE_OVERLAY = 2;

	public ShadowImageButton(Context context) {
		this(context, null);
	}

	public ShadowImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ShadowImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShadowImageButton);
		
		// Built before the touch listener below, which refers to it.
		this.mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MESSAGE_SHOW_OVERLAY) {
					showTouchOverlay();
				} else if (msg.what == MESSAGE_HIDE_OVERLAY) {
					fadeOutTouchOverlay();
				}
			}
		};
		
		LayoutInflater.from(getContext()).inflate(R.layout.shadow_button, this, true);
		
		// Precalculate animations for overlay
		createAnimations();
		
		// Main content view
		this.mImageView = (ImageView) findViewById(R.id.shadow_content);
		// Reads the attributes before recycle; the TypedArray must not be used after recycle.
		inheritImageViewParams(mImageView, a);
		a.recycle();
		
		// Touches and releases on the image only schedule or cancel overlay changes.
		mImageView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// If content still showing, stop hiding
					mHandler.removeMessages(MESSAGE_HIDE_OVERLAY);
				
					// Quick-tapping gives illusion of not-showing overlay
					mHandler.sendMessageDelayed(
							Message.obtain(mHandler, MESSAGE_SHOW_OVERLAY),
							SHOW_OVERLAY_DELAY);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Disable any content-showing events
					if (mHandler.hasMessages(MESSAGE_SHOW_OVERLAY)) {
						mHandler.removeMessages(MESSAGE_SHOW_OVERLAY);
						break;
					}
					
					// Content is showing, begin hiding
					fadeOutTouchOverlay();
					break;
				}
				
				// Returning false leaves the event unconsumed, so the ImageView's own touch and
				// click handling still runs.
				return false;
			}
		});
		
		// Only touch overlay remaining
		this.mTouchOverlay = findViewById(R.id.shadow_overlay);
		// Runs only after mTouchOverlay is assigned; the handler and listener reach it later, once
		// messages arrive.
		hideTouchOverlay();
	}
	
	private void inheritImageViewParams(ImageView imageView, TypedArray a) {
		imageView.setAdjustViewBounds(a.getBoolean(R.styleable.ShadowImageButton_adjustViewBounds, false));

		// -1 marks "not set" and leaves the image's scale type unchanged; any other value is an
		// index into ScaleType.values().
		int scaleType = a.getInt(R.styleable.ShadowImageButton_scaleType, -1);
		if (scaleType >= 0) {
			imageView.setScaleType(ImageView.ScaleType.values()[scaleType]);
		}
		
		// Sets the private field by reflection; any failure is swallowed and leaves the image's
		// default crop setting.
		try {
			// There is tons of exception possible if something went wrong here, so catching everything is not that bad
			Field f = ImageView.class.getDeclaredField("mCropToPadding");
			f.setAccessible(true);
			f.set(imageView, a.getBoolean(R.styleable.ShadowImageButton_cropToPadding, false));
		} catch (Exception ex) {
		}
	}

	private void createAnimations() {
		shadowHelper = new ShadowAlphaHelper();
		// Fades from opaque to transparent over HIDE_OVERLAY_DURATION, and fill-after keeps the
		// overlay transparent once the fade ends.
		mFadeoutAnimation = new AlphaAnimation(1f, 0f);
		mFadeoutAnimation.setDuration(HIDE_OVERLAY_DURATION);
		mFadeoutAnimation.setFillAfter(true);
		mFadeoutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	private void fadeOutTouchOverlay() {
		mTouchOverlay.startAnimation(mFadeoutAnimation);
	}

	private void hideTouchOverlay() {
	    shadowHelper.hide(mTouchOverlay);
	}

	private void showTouchOverlay() {
		// Clears any fill-after fade first, so the overlay is not held transparent when it is
		// shown again.
		mTouchOverlay.clearAnimation();
		
		shadowHelper.show(mTouchOverlay);
	}
		
	public ImageView getImageView() {
		return mImageView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Lock overlay size to match image size
		int overlayWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
				getMeasuredWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight(),
				MeasureSpec.EXACTLY);
		int overlayHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
				getMeasuredHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom(),
				MeasureSpec.EXACTLY);
		
		// Force touch overlay to match locked sizes
		mTouchOverlay.measure(overlayWidthMeasureSpec, overlayHeightMeasureSpec);
	}
	
	/**
	 * With the listener removed, no show or fade is ever scheduled, so the overlay stays hidden.
	 */
	public void disableEffect() {
		mImageView.setOnTouchListener(null);
	}
}
