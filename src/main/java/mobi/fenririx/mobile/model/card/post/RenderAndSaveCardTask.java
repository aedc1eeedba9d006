package mobi.fenririx.mobile.model.card.post;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.gl.PreviewRenderer;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;

/**
 * Renders the finished card, from the editor's captured picture when there is one, and writes it as a
 * JPEG to the given Uri, or, without one, into the phone's gallery. The result is where it went.
 */
public class RenderAndSaveCardTask extends CallbackAsyncTask<Uri> {
    private final Context context;
    private final Decorations decorations;
    private final CardData card;
    private final Uri outputUri;

    public RenderAndSaveCardTask(Context context, Decorations decorations, CardData card, Uri outputUri) {
        this.context = context.getApplicationContext();
        this.decorations = decorations;
        this.card = card;
        this.outputUri = outputUri;
    }

    @Override
    protected Uri doTask() throws Exception {
        Bitmap picture = CardsUtils.renderCard(context, decorations, card, PreviewRenderer.frameBitmap, true);
        if (outputUri != null) {
            CardsUtils.writeJpeg(picture, CardsUtils.openOutput(context, outputUri));
            return outputUri;
        }
        return CardsUtils.saveCard(context, picture, card);
    }
}
