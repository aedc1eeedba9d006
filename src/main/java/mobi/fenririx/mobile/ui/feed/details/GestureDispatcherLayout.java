/*
 * Routes touches between its children and a FlowUpPanelController built after inflation from the
 * flow_up_panel and panel_shadow children. While the panel is fully shown, children get each event
 * first. Otherwise, or when they decline, the controller gets it, and children are offered what
 * the controller refuses only while the panel is not shown. An optional touch spy sees every event
 * the children did not take.
 */
package mobi.fenririx.mobile.ui.feed.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import mobi.fenririx.valentine.R;

public class GestureDispatcherLayout extends RelativeLayout {

	private FlowUpPanelController flowUpPanelController;
	private FlowUpPanelController.OnPanelPositionChangedListener onPanelPositionChangedListener;
	private OnTouchListener touchSpy;
	
	public GestureDispatcherLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The listener may be set before or after inflation; it is stored so onFinishInflate can apply
	 * it.
	 */
	public void setOnPanelPositionChangedListener(FlowUpPanelController.OnPanelPositionChangedListener onPanelPositionChangedListener) {
		this.onPanelPositionChangedListener = onPanelPositionChangedListener;
		if (flowUpPanelController != null) {
			flowUpPanelController.setOnPanelPositionChangedListener(this.onPanelPositionChangedListener);
		}
	}
	
	public FlowUpPanelController getFlowUpPanelController() {
		return flowUpPanelController;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The controller can only be built once the child views exist, so getFlowUpPanelController
		// returns null before inflation.
		flowUpPanelController = new FlowUpPanelController(getContext(), this, R.id.flow_up_panel, R.id.panel_shadow);
		flowUpPanelController.setOnPanelPositionChangedListener(onPanelPositionChangedListener);
	}

	public void setTouchSpy(OnTouchListener touchSpy) {
		this.touchSpy = touchSpy;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final boolean result;
		
		// Read once, before dispatching, so one decision holds for the whole event.
		final boolean dispatchedToChildren = flowUpPanelController.isPanelShown();
		if (dispatchedToChildren) {
			boolean handledByTheView = super.dispatchTouchEvent(event);
			if (handledByTheView) {
				return true;
			}
			
		}

		if (touchSpy != null) {
			touchSpy.onTouch(this, event);
		}
		
		// Touch-down goes to both the controller and, while the panel is not shown, the children,
		// so either can track the gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			boolean flowUpHandled = flowUpPanelController.handleTouch(event);
			boolean handledByTheView = !dispatchedToChildren && super.dispatchTouchEvent(event);
			result = flowUpHandled || handledByTheView;
		} else {
			boolean flowUpHandled = flowUpPanelController.handleTouch(event);
			if (!flowUpHandled) {
				// Later events reach the children only when the controller refuses them and the
				// panel is not shown.
				result = !dispatchedToChildren && super.dispatchTouchEvent(event);
			} else {
				result = true;
			}
		}
		return result;
	}
}
