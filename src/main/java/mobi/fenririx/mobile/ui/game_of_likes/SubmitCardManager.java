/*
 * Sends a card id to the game submit endpoint in the background and reports the outcome. On
 * success a Submited message carrying the id is posted; on failure the error is logged and a toast
 * is shown. Each submit call starts its own task, and the shared callback casts the finished task
 * back to SubmitCardTask to recover the id.
 */
package mobi.fenririx.mobile.ui.game_of_likes;

import java.io.UnsupportedEncodingException;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Message;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.ui.common.CustomToast;
import mobi.fenririx.valentine.R;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class SubmitCardManager {
    /**
     * Carries the submitted card id to message receivers.
     */
    public class Submited extends Message {
        public final String cardId;
        Submited(String cardId) { 
            this.cardId = cardId;
        }
    }
    
    /**
     * Each call starts a separate task, so submitting the same id twice sends two requests.
     */
    public void submit(String cardId) {
        SubmitCardTask task = new SubmitCardTask(cardId);
        task.execute(onTaskFinishCallback);
    }
    
    private CallbackAsyncTask.Callback<Void> onTaskFinishCallback = new CallbackAsyncTask.Callback<Void>() {
        @Override
        public void onFinish(CallbackAsyncTask<Void> task, Void result, Throwable throwable) {
            if (throwable==null) {
                // The cast holds because this callback is passed only to SubmitCardTask instances.
                final SubmitCardTask castedTask = (SubmitCardTask) task;
                new Submited(castedTask.getCardId()).post();
            } else {
                Log.e(throwable);
                CustomToast.create(App.context(), R.string.failedToSubmitCard_toastText).show();
            }
        }
    };
    
    private class SubmitCardTask extends CallbackAsyncTask<Void> {
        private final String cardId;
        
        public SubmitCardTask(String cardId) {
            this.cardId = cardId;
        }
        
        public String getCardId() {
            return cardId;
        }
        
        @Override
        protected Void doTask() throws Exception {
            // No value is returned; the response goes to ApiResponseHandler, and any exception is
            // left to propagate out of doTask.
            final ApiResponseHandler<Void> responseHandler = new ApiResponseHandler<Void>();
            final HttpUriRequest request = createRequest();
            
            App.getHttpClient().execute(request, responseHandler);
            return null;
        }

        private HttpUriRequest createRequest() throws UnsupportedEncodingException {
            final HttpPost httpPost = new HttpPost("http://app.example/api/v" + 4 + "/game/submit");
            final MultipartEntity multipartEntity = new MultipartEntity();
            // The id is sent as a multipart text field named card_id.
            multipartEntity.addPart("card_id", new StringBody(cardId));
            httpPost.setEntity(multipartEntity);
            return httpPost;
        }
    }
}
