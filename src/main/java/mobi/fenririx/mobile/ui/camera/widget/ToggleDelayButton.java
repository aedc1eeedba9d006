/*
 * Each State carries its delay in seconds, and the enum's declaration order is the tap order. The
 * click listener moves to the next value and wraps round. setState is the single place that stores
 * the state and updates the label and selected look, so a state set from code looks the same as
 * one reached by tapping.
 */
package mobi.fenririx.mobile.ui.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/** The self-timer button: each tap goes to the next delay (off, 3 s, 10 s) and shows it. */
public class ToggleDelayButton extends Button {

    public enum State {
        OFF(0), THREE(3), TEN(10);

        private final int seconds;

        State(int seconds) {
            this.seconds = seconds;
        }

        public int toSeconds() {
            return seconds;
        }
    }

    private State state = State.OFF;

    public ToggleDelayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps past the last value: from TEN (ordinal 2), (2 + 1) % 3 = 0 gives OFF.
                setState(State.values()[(state.ordinal() + 1) % State.values().length]);
            }
        });
        // Sets the label and the unselected look before the first tap.
        setState(State.OFF);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
        setSelected(state != State.OFF);
        setText(state == State.OFF ? "Timer" : state.toSeconds() + " s");
    }
}
