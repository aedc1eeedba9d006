/*
 * Turns touch gestures on the overlay into changes of the shared CardData. A ScaleGestureDetector
 * handles pinches through scale, and onTouchEvent handles one-finger drags through move. In
 * bounding mode both change card.boundingX, boundingY and boundingRadius and push them to the
 * frame provider. Otherwise they post a translate or scale onto card.matrix, after which the
 * provider makes the frame again. The constructor loads the orientation mapping, and setOverlay
 * must be called before any touch, since the gesture math divides by the overlay's size.
 */
package mobi.fenririx.mobile.ui.edit;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;

/**
 * Moves and zooms the picture in its square with one and two fingers on the overlay, or, in bounding
 * mode, the circle's centre and size. Moves on screen are turned into the source's own directions, so
 * card.matrix stays right when the card is turned or mirrored.
 */
public class TransformController {
    private final Activity activity;
    private final CardData card;
    private final PictureRendererFrameProvider frameProvider;
    private ScaleGestureDetector scaleDetector;
    private View overlay;
    private boolean boundingMode;
    /**
     * A 2x2 matrix, row by row, from screen directions to the source's directions.
     */
    private float[] mapping;
    private float lastX;
    private float lastY;
    /**
     * The pointer being dragged; -1 while no drag is under way.
     */
    private int pointerId = -1;

    public TransformController(Activity activity, CardData card, PictureRendererFrameProvider frameProvider) {
        this.activity = activity;
        this.card = card;
        this.frameProvider = frameProvider;
        onRotationChanged();
    }

    public void setOverlay(View overlay) {
        this.overlay = overlay;
        scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Both handlers see every event; drags pause while two fingers are down, because
                // move runs only for a single pointer.
                scaleDetector.onTouchEvent(event);
                onTouchEvent(event);
                return true;
            }
        });
    }

    public void setBoundingMode(boolean boundingMode) {
        this.boundingMode = boundingMode;
    }

    /** Reads the card's orientation again. */
    public void onRotationChanged() {
        mapping = CardsUtils.sourceMapping(card.getOrientation());
    }

    /** Forgets the picture's move after card.matrix was cleared. */
    public void resetAlgebra() {
        pointerId = -1;
        onRotationChanged();
    }

    private void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(pointerId);
                if (index >= 0 && event.getPointerCount() == 1) {
                    move(event.getX(index) - lastX, event.getY(index) - lastY);
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // After one of two fingers lifts, pointerId is -1, so the finger left on screen
                // does not drag until a new touch starts.
                pointerId = -1;
                break;
        }
    }

    private void move(float dx, float dy) {
        // Deltas become fractions of the overlay: a 320 px drag on a 640 px wide overlay is 0.5.
        float x = dx / overlay.getWidth();
        float y = dy / overlay.getHeight();
        if (boundingMode) {
            // The circle moves in screen directions; the mapping applies only to the picture.
            card.boundingX += x;
            card.boundingY += y;
            updateBounding();
        } else {
            Matrix matrix = userMatrix();
            matrix.postTranslate(mapping[0] * x + mapping[1] * y, mapping[2] * x + mapping[3] * y);
            setUserMatrix(matrix);
        }
    }

    private void scale(float factor, float focusX, float focusY) {
        if (boundingMode) {
            card.boundingRadius *= factor;
            updateBounding();
        } else {
            // The focus is taken relative to the square's centre, mapped, then shifted back, so
            // turning or mirroring pivots about the centre. For example, focus (480,160) on
            // 640x640 gives (0.25,-0.25) and, with the identity mapping, pivot (0.75,0.25).
            float x = focusX / overlay.getWidth() - 0.5f;
            float y = focusY / overlay.getHeight() - 0.5f;
            Matrix matrix = userMatrix();
            matrix.postScale(factor, factor, mapping[0] * x + mapping[1] * y + 0.5f, mapping[2] * x + mapping[3] * y + 0.5f);
            setUserMatrix(matrix);
        }
    }

    private void updateBounding() {
        frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, 0);
        frameProvider.requestRender();
    }

    private Matrix userMatrix() {
        Matrix matrix = new Matrix();
        // With no matrix yet, the move starts from identity.
        if (card.matrix != null) {
            matrix.setValues(card.matrix);
        }
        return matrix;
    }

    private void setUserMatrix(Matrix matrix) {
        card.matrix = new float[9];
        matrix.getValues(card.matrix);
        frameProvider.load(activity, card);
    }
}
