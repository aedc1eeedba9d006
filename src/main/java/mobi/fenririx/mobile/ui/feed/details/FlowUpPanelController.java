/*
 * Slides a panel vertically between a shown and a hidden position. panelPosition 0 puts the
 * panel's top at 0, and 1 pushes it down by the panel height minus the closed header height.
 * Touches passed to handleTouch either drag the panel directly or, on release, hand it to the
 * nested PanelAnimator, which advances the same position each frame. Every position change goes
 * through setPanelPosition, which moves the panel and its shadow and notifies the listener. A
 * global layout listener reapplies the position after each layout pass, since layout puts the
 * panel back where its parent places it.
 */
package mobi.fenririx.mobile.ui.feed.details;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.ui.Animator;
import mobi.fenririx.valentine.R;

public class FlowUpPanelController {
	
	private final View panel;
	private final View shadow;
	
	/**
	 * Set when a gesture's first clear movement is mostly horizontal; every later event of that
	 * gesture is then refused until the next ACTION_DOWN.
	 */
	private boolean eventDropped;
	private float originX;
	private float originY;

	/**
	 * Y of the previous accepted move, so each ACTION_MOVE shifts the panel by the change since
	 * that move rather than since the touch began.
	 */
	private float lastY;

	/**
	 * Starts at PANEL_HIDEN_POSITION, so the panel is hidden until a drag or an animation moves
	 * it.
	 */
	private float panelPosition = PANEL_HIDEN_POSITION;	//from 0(shown) to 1(hidden)
	/**
	 * True once the touch has passed the slop distance vertically; after that, moves drag the
	 * panel without checking the slop again.
	 */
	private boolean moveConfirmed;
	/**
	 * Kept squared so the slop test can compare dx*dx + dy*dy without a square root.
	 */
	private final float touchSlopSquare;
	private final float minimumFlingVelocity;
	private final float maximumFlingVelocity;
	/**
	 * Obtained on the first event of a gesture and recycled on ACTION_UP or ACTION_CANCEL.
	 */
	private VelocityTracker velocityTracker;
	private final PanelAnimator panelAnimator;
	
	private OnPanelPositionChangedListener onPanelPositionChangedListener;
	
	private static final float PANEL_HIDEN_POSITION = 1f;
	/**
	 * Height of the part of the panel that stays visible when hidden; it is subtracted from the
	 * panel height to give the travel range in pixels.
	 */
	private final int profileHeaderHeight;
	
	public FlowUpPanelController(Context context, ViewGroup rootView, int panelId, int shadowId) {
		panel = rootView.findViewById(panelId);
		shadow = rootView.findViewById(shadowId);
		ViewTreeObserver vto = panel.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(onGlobalLayoutListener);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		float touchSlop = configuration.getScaledTouchSlop();
		touchSlopSquare = touchSlop * touchSlop;
		minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		// The animator gets the application context, which it uses only to convert its dip speed
		// to pixels.
		panelAnimator = new PanelAnimator(context.getApplicationContext(), this);
		profileHeaderHeight = context.getResources().getDimensionPixelOffset(R.dimen.profile_header_closed_mode_height); 
	}
	
	public void setOnPanelPositionChangedListener(OnPanelPositionChangedListener onPanelPositionChangedListener) {
		this.onPanelPositionChangedListener = onPanelPositionChangedListener;
	}

	/**
	 * Positions are clamped to 0..1, so only the fully open position counts as shown, and a partly
	 * dragged panel reports false.
	 */
	public boolean isPanelShown() {
		return panelPosition <= 0;
	}
	
	/**
	 * Converts a pixel delta to the 0..1 scale. With a 1000 px panel and a 200 px header the range
	 * is 800 px, so from position 0.5 (400 px) a drag of +100 px gives 500 / 800 = 0.625, which is
	 * then clamped to 0..1.
	 */
	private void movePanelBy(float pixels) {
		int maxPositionPixels = maxPositionPixels();
		// A zero range would divide by zero, so the move is skipped.
		if (maxPositionPixels != 0) {
			float oldPositionPixels = maxPositionPixels * panelPosition;
			float newPositionPixels = oldPositionPixels + pixels;
			float newPositionCandidate = newPositionPixels / maxPositionPixels; 
			if (newPositionCandidate > 1) {
				newPositionCandidate = 1;
			}
			if (newPositionCandidate < 0) {
				newPositionCandidate = 0;
			}
			setPanelPosition(newPositionCandidate);
		}
	}
	
	private void setPanelPosition(float panelPosition) {
		// Equal values are ignored, so the listener hears only real changes, and dragging against
		// an end does no work.
		if (this.panelPosition != panelPosition) {
			this.panelPosition = panelPosition;
			updatePanel();
			if (onPanelPositionChangedListener != null) {
				onPanelPositionChangedListener.onPanelPositionChanged(panelPosition, maxPositionPixels());
			}
		}
	}
	
	private void updatePanel() {
		float positionPixelsFloat = maxPositionPixels() * panelPosition;
		int positionPixels = Math.round(positionPixelsFloat);
		
		moveViewVerticallyTo(panel, positionPixels);

		// The shadow's top is placed one shadow height above the panel top, so its bottom touches
		// the panel.
		final int shadowHeight = shadow.getHeight();
		final int shadowPosition = positionPixels - shadowHeight;
		final int oldShadowPosition = shadow.getTop();
		int shadowOffset = shadowPosition - oldShadowPosition;
		if (shadowOffset != 0) {
			shadow.offsetTopAndBottom(shadowOffset);
			// Toggling visibility forces the shadow to be redrawn at its new position.
			shadow.setVisibility(View.INVISIBLE);
			shadow.setVisibility(View.VISIBLE);
		}
	}
	
	private int maxPositionPixels() {
		return panel.getHeight() - profileHeaderHeight;
	}
	
	/**
	 * Offsets relative to the current top, so nothing moves or redraws when the view is already
	 * there.
	 */
	private static void moveViewVerticallyTo(View view, int newPosition) {
		int oldPosition = view.getTop();
		int offset = newPosition - oldPosition;
		if (offset != 0) {
			view.offsetTopAndBottom(offset);
			view.invalidate();
		}
	}

	private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			updatePanel();
		}
	};
	
	/**
	 * Moves the panel at a speed in position units per second, found by dividing a pixel speed by
	 * the travel range. The speed ramps linearly from the fling speed toward a fixed target of
	 * ANIMATION_SPEED_ASYMPTOTE_DIPS in the fling's direction over SPEED_GRACE_PERIOD seconds,
	 * then holds until the panel reaches 0 or 1.
	 */
	private static class PanelAnimator extends Animator<FlowUpPanelController> {

		private static final float ANIMATION_SPEED_ASYMPTOTE_DIPS = 2000f; // per sec
		private static final float SPEED_GRACE_PERIOD = 0.2f;
		
		public PanelAnimator(Context context, FlowUpPanelController callback) {
			super(callback);
			animationSpeedAsymptote = Ui.toPixels(context, ANIMATION_SPEED_ASYMPTOTE_DIPS);
		}
		
		private float targetSpeed;
		private float acceleration;
		private float currentSpeed;
		private final float animationSpeedAsymptote;
		
		public void start(int panelHeight, float flingSpeed) {
			if (flingSpeed == 0) {
				AssertDebug.fail();
				currentSpeed = animationSpeedAsymptote / panelHeight; 
			} else {
				currentSpeed = flingSpeed / panelHeight;
			}
			currentSpeed = flingSpeed / panelHeight; 
			// Example: with an 800 px range, a 1600 px/s fling and an asymptote of 2000 px/s, the
			// start speed is 2.0 and the target is 2.5 units per second, so the acceleration is
			// (2.5 - 2.0) / 0.2 = 2.5.
			targetSpeed = Math.signum(currentSpeed) * animationSpeedAsymptote / panelHeight;
			acceleration = (targetSpeed - currentSpeed) / SPEED_GRACE_PERIOD;
			start();
		}
		
		/**
		 * Hiding needs a positive speed because position grows toward 1; showing uses the negated
		 * speed.
		 */
		public void startHidePanelAnimation(int panelHeight) {
			start(panelHeight, animationSpeedAsymptote);
		}
		
		public void startShowPanelAnimation(int panelHeight) {
			start(panelHeight, -animationSpeedAsymptote);
		}
		
		@Override
		protected boolean onFrame(FlowUpPanelController callback, float timeDeltaInSeconds) {
			boolean endAnimation = false;
			// The 1e-9 factor puts elapsed frame time in seconds, the unit of SPEED_GRACE_PERIOD.
			float timeFromStart = (getCurrentFrameTime() - getStartTime()) * 1e-9f;
			// After the grace period the speed snaps to the target, so the added acceleration
			// cannot carry it past the target.
			if (timeFromStart >= SPEED_GRACE_PERIOD) {
				currentSpeed = targetSpeed;
			} else {
				currentSpeed += acceleration * timeDeltaInSeconds;
			}
			float currentPosition = callback.panelPosition; 
			float newPosition = currentPosition + currentSpeed * timeDeltaInSeconds;
			// Reaching either end clamps the position, and onFrame returns true only in that case.
			if (newPosition > 1) {
				newPosition = 1;
				endAnimation = true;
			} else if (newPosition < 0) {
				newPosition = 0;
				endAnimation = true;
			}
			callback.setPanelPosition(newPosition);
			return endAnimation;
		}
	}
	
	/**
	 * vy comes from the velocity tracker in pixels per second; a positive (downward) value hides
	 * the panel.
	 */
	private void onFlingEvent(float vy) {
		panelAnimator.start(maxPositionPixels(), vy);
	}
	
	/**
	 * Settles a released drag at the nearer end; exactly halfway (0.5) goes to hidden.
	 */
	private void onScrollEnd() {
		if (panelPosition >= 0.5f) {
			panelAnimator.startHidePanelAnimation(maxPositionPixels());
		} else {
			panelAnimator.startShowPanelAnimation(maxPositionPixels());
		}
	}
	
	/**
	 * Scrolls the list inside the panel back to its first item while the panel animates to hidden.
	 * The panel must contain a PullToRefreshListView with id profile_pullToRefresh.
	 */
	public void close() {
		PullToRefreshListView profileList = (PullToRefreshListView) panel.findViewById(R.id.profile_pullToRefresh);
		ListView listView = profileList.getRefreshableView();
		listView.smoothScrollToPosition(0);
		panelAnimator.startHidePanelAnimation(maxPositionPixels());
	}
	
	/**
	 * Returns whether the event was consumed. It returns false while the touch is within the slop,
	 * for every event after a gesture was dropped as horizontal, and for a release that never
	 * became a drag.
	 */
	public boolean handleTouch(MotionEvent event) {
        if(velocityTracker == null) {
        	velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
		boolean result = true;

		int action = event.getActionMasked();
		float x = event.getX(); 
		float y = event.getY(); 
		
		if (action == MotionEvent.ACTION_DOWN) {
			originX = x;
			originY = y;
			lastY = y;
			moveConfirmed = false;
			eventDropped = false;
			// Stopping the animator on touch-down lets the finger catch a panel that is still
			// moving.
			panelAnimator.stop();
		} else if (eventDropped) {
			// We've decided to drop the event.
			result = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (moveConfirmed) {
				onMoveEvent(y);
			} else {
				float dx = Math.abs(event.getX() - originX);
				float dy = Math.abs(event.getY() - originY);
				float d2 = dx*dx + dy*dy;
				// Example: with a slop of 8 px (64 squared), a move of dx 3, dy 9 gives 90 > 64,
				// and because dy > dx a vertical drag begins.
				if (d2 > touchSlopSquare) {
                    if (dy > dx) {
						onMoveEvent(y);
                    } else {
                    	// A mostly horizontal gesture is given up for good, and the panel settles
                    	// at its nearer end.
                    	eventDropped = true;
                    	result = false;
                    	onScrollEnd();
                    }
                } else {
					// Still within the slop, so the event is left unconsumed for other views.
					result = false;
				}
			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (moveConfirmed) {
				int pointerId = event.getPointerId(0);
                // Units of 1000 ms give pixels per second, capped at maximumFlingVelocity, for the
                // first pointer only.
                velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                float initialVelocity = velocityTracker.getYVelocity(pointerId);
                // A fast release flings in its own direction; a slow one settles at the nearer
                // end.
                if (Math.abs(initialVelocity) > minimumFlingVelocity) {
                    onFlingEvent(initialVelocity);
                } else {
                	onScrollEnd();
                }
			}
			else {
				// A tap that never dragged is not consumed but still settles the panel.
				result = false;
				onScrollEnd();
			}
		    if(velocityTracker != null) {
		    	velocityTracker.recycle();
		    	velocityTracker = null;
		    }
		} else if (action == MotionEvent.ACTION_POINTER_UP) {
			// When a lifted finger was moving against another finger, the tracker history is
			// cleared so the opposing motion does not skew the velocity read at ACTION_UP.
			velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
			final int pointerIndex = event.getActionIndex();
			final int pointerId = event.getPointerId(pointerIndex);
			final float pointerVelocityX = velocityTracker.getXVelocity(pointerId);
			final float pointerVelocityY = velocityTracker.getYVelocity(pointerId);

			final int pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; ++i) {
				if (i == pointerIndex)
					continue;
				final int movingPointerId = event.getPointerId(i);

				final float movingPointerVelocityX = velocityTracker
						.getXVelocity(movingPointerId);
				final float movingPointerVelocityY = velocityTracker
						.getYVelocity(movingPointerId);

				// We judge if pointers have similar direction by calculating
				// scalar product of their velocity vectors.
				// If scalar product is negative, vectors are in opposite
				// directions.
				if (pointerVelocityX * movingPointerVelocityX
						+ pointerVelocityY * movingPointerVelocityY < 0) {
					velocityTracker.clear();
					break;
				}
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
		    if(velocityTracker != null) {
		    	velocityTracker.recycle();
		    	velocityTracker = null;
		    }
		}
		
		return result;
	}
	
	/**
	 * The first call confirms the move; lastY still holds the ACTION_DOWN y, so that first drag
	 * includes the slop distance.
	 */
	private void onMoveEvent(float y) {
		moveConfirmed = true;
		float dy = y - lastY;
		movePanelBy(dy);
		lastY = y;
	}
	
	/**
	 * Receives the position (0 shown, 1 hidden) with the current travel range, so listeners can
	 * convert it to pixels.
	 */
	public interface OnPanelPositionChangedListener {
		public void onPanelPositionChanged(float position, int maxPositionPixels);
	}
}
