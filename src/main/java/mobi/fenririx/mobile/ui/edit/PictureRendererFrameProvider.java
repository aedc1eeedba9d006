package mobi.fenririx.mobile.ui.edit;

import android.content.Context;
import android.opengl.GLSurfaceView;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.model.card.BgrBitmap;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;

/**
 * What the preview renderer draws: the card's square frame (made in the background from the source, its
 * shape and its move), its orientation and the circle's bounding. Each change asks the GL view to draw.
 */
public class PictureRendererFrameProvider {
    public static final int FRAME_SIZE = 640;

    private final Context context;
    private GLSurfaceView glView;
    private volatile BgrBitmap frame;
    private volatile int orientation;
    private volatile float[] bounding;
    private CallbackAsyncTask<BgrBitmap> loading;

    public PictureRendererFrameProvider(Context context, CardData card, GLSurfaceView glView) {
        this.context = context.getApplicationContext();
        this.glView = glView;
        this.orientation = card.getOrientation();
        this.bounding = new float[]{card.boundingX, card.boundingY, card.boundingRadius, 0};
        load(context, card);
    }

    /** Makes the frame again from the card, in the background. */
    public void load(Context context, final CardData card) {
        if (loading != null) {
            loading.abandon();
        }
        final Context appContext = context.getApplicationContext();
        loading = new CallbackAsyncTask<BgrBitmap>() {
            @Override
            protected BgrBitmap doTask() throws Exception {
                return card.sourceType == 0 ? CardsUtils.createRendererFrameWithBorders(appContext, card, FRAME_SIZE)
                        : CardsUtils.createRendererFrame(appContext, card, FRAME_SIZE);
            }
        };
        loading.execute(new CallbackAsyncTask.Callback<BgrBitmap>() {
            @Override
            public void onFinish(CallbackAsyncTask<BgrBitmap> task, BgrBitmap result, Throwable throwable) {
                if (throwable != null) {
                    Log.e(throwable);
                } else {
                    frame = result;
                    requestRender();
                }
            }
        });
    }

    public BgrBitmap getFrame() {
        return frame;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        requestRender();
    }

    /** x, y, radius and the pulse of the circle's outline (0 to 1). */
    public float[] getBounding() {
        return bounding;
    }

    public void setBounding(float radius, float x, float y, float animatedValue) {
        bounding = new float[]{x, y, radius, animatedValue};
    }

    public void setGLView(GLSurfaceView glView) {
        this.glView = glView;
    }

    public void requestRender() {
        if (glView != null) {
            glView.requestRender();
        }
    }
}
