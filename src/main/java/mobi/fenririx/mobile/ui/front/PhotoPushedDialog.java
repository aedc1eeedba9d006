/*
 * Shows the picture of a posted card in a dialog whose OK button dismisses it. The card id comes
 * either from setItemId before the dialog is created or from a CardPosted message whose request
 * key matches setItemRequestKey. Either way onCardPublished loads the card data with LoadCardTask,
 * then its thumbnail with LoadPictureFromUrlTask. The progress indicator stays up from the first
 * request until the picture finishes or the card request fails.
 */
package mobi.fenririx.mobile.ui.front;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.card.post.CardPosted;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlTask;
import mobi.fenririx.mobile.ui.common.widget.AntiBlinkProgressController;
import mobi.fenririx.valentine.R;

import org.apache.http.client.ResponseHandler;
import org.codehaus.jackson.JsonParser;

class PhotoPushedDialog extends Dialog {
    private String postedCardId;
    /**
     * Matched against each CardPosted message; while null no message matches, since
     * String.equals(null) is false.
     */
    private String postedCardRequestKey;
    private BCCard feedItem;
    private ImageView image;

    public PhotoPushedDialog(Context context) {
        super(context, R.style.DialogTheme);
    }

    public void setItemId(String pushedItemId) {
        this.postedCardId = pushedItemId;
    }

    public void setItemRequestKey(String pushedItemRequestKey) {
        this.postedCardRequestKey = pushedItemRequestKey;
    }

    private AntiBlinkProgressController antiBlinkProgressController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_photo_pushed_dialog);

        image = (ImageView) findViewById(R.id.image);
        findViewById(R.id.ok_button).setOnClickListener(onOkClickListener);
        antiBlinkProgressController = new AntiBlinkProgressController(this, R.id.progress);

        // Without an id yet, loading waits for cardPostedHandler to receive a matching message.
        if (postedCardId != null){
            onCardPublished();
        }
    }

    private View.OnClickListener onOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    private void onCardPublished() {
        // Both callers supply an id first, so arriving here without one is a state error.
        if (postedCardId == null){
            throw new IllegalStateException();
        }
        // Needs onCreate to have run, because the progress controller and the image view are set
        // there.
        LoadCardTask loadCardTask = new LoadCardTask(postedCardId);
        loadCardTask.execute(loadCardTaskCallback);
        antiBlinkProgressController.showProgress();
    }

    private CallbackAsyncTask.Callback<BCCard> loadCardTaskCallback = new CallbackAsyncTask.Callback<BCCard>() {
        @Override
        public void onFinish(CallbackAsyncTask<BCCard> task, BCCard result, Throwable throwable) {
            if (throwable == null) {
                // Only the card's thumbnail URL is used to load the picture.
                feedItem = result;
                LoadPictureFromUrlTask loadPictureFromUrlTask = new LoadPictureFromUrlTask(feedItem.getThumbnail(), App.getHttpClient(), "photo_pushed_dialog");
                loadPictureFromUrlTask.execute(loadPictureCallback);
            } else {
                // When the card fails to load, no picture request is made and progress is hidden.
                Log.e(throwable);
                antiBlinkProgressController.hideProgress();
            }
        }
    };
    private CallbackAsyncTask.Callback<Bitmap> loadPictureCallback = new CallbackAsyncTask.Callback<Bitmap>() {
        @Override
        public void onFinish(CallbackAsyncTask<Bitmap> task, Bitmap result, Throwable throwable) {
            if (throwable == null) {
                image.setImageBitmap(result);
            } else {
                Log.e(throwable);
            }
            // Progress is hidden whether or not the bitmap loaded.
            antiBlinkProgressController.hideProgress();
        }
    };
    private Handler<CardPosted> cardPostedHandler = new Handler<CardPosted>(CardPosted.class) {
        @Override
        protected void handle(CardPosted message) {
            // A matching key replaces any id set earlier and starts a new load.
            if (message.requestKey.equals(postedCardRequestKey)){
                postedCardId = message.postedCardId;
                onCardPublished();
            }
        }
    };

    /**
     * Static, so the background task holds no implicit reference to the dialog; its result reaches
     * the dialog only through the callback given to execute.
     */
    private static class LoadCardTask extends CallbackAsyncTask<BCCard> {
        private final String cardId;
        private final DataParser<BCCard> dataParser = new DataParser<BCCard>() {
            @Override
            public BCCard parse(JsonParser parser) throws IOException {
                return new BCCard(parser);
            }
        };

        public LoadCardTask(String cardId) {
            this.cardId = cardId;
        }

        @Override
        protected BCCard doTask() throws Exception {
            String url = "http://photos.example/api/v4/cards/" + cardId;
            ResponseHandler<BCCard> responseHandler = new ApiResponseHandler<BCCard>(dataParser);
            return App.getHttpClient().execute(url, responseHandler);
        }
    }
}
