package mobi.fenririx.common.http.results;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/** The response body as text (UTF-8 unless the response names its charset), whatever the status: the APIs tell errors in the body. */
public class StringResult implements ResponseHandler<String> {

    @Override
    public String handleResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
    }
}
