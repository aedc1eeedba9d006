/*
 * A background task that POSTs a gift request to the game API through the app's shared HTTP client
 * and lets ApiResponseHandler process the response; it returns no value. With a user id, the POST
 * carries it as a multipart "user_id" field; without one, the POST has no body.
 */
package mobi.fenririx.mobile.ui.game_of_likes.push;

import java.io.UnsupportedEncodingException;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class SendGiftTask extends CallbackAsyncTask<Void> {
    /**
     * Null when the no-argument constructor is used, in which case no user_id field is sent.
     */
    private final String userId;
    public SendGiftTask() {
        this(null);
    }
    public SendGiftTask(String userId) {
        this.userId = userId;
    }

    @Override
    protected Void doTask() throws Exception {
        ResponseHandler<Void> handler = new ApiResponseHandler<Void>();
        HttpUriRequest request = createRequest();
        App.getHttpClient().execute(request, handler);
        // The task has no result value, so only completion or an exception from the call reaches
        // the callback side.
        return null;
    }
    
    private HttpUriRequest createRequest() throws UnsupportedEncodingException {
        HttpPost request = new HttpPost("http://api.example/api/v4/game/gift");
        if(userId != null) {
            MultipartEntity requestEntity;
            requestEntity = new MultipartEntity();
            // The StringBody constructor can throw UnsupportedEncodingException, which is why
            // createRequest declares it.
            requestEntity.addPart("user_id", new StringBody(userId));
            request.setEntity(requestEntity);
        }
        return request;
    }

}
