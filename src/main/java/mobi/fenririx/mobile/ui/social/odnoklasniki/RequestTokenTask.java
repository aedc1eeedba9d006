/*
 * Exchanges an authorization code for tokens. doTask sends a POST to the token endpoint with every
 * parameter in the query string and reads the reply body as a string. It then walks the top-level
 * JSON object one field at a time and returns a Result only when all three tokens are present.
 * Otherwise it throws OdnoklasnikiResponseException, whose message the activity's callback copies
 * into its error extra.
 */
package mobi.fenririx.mobile.ui.social.odnoklasniki;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.odnoklasinki.OdnoklasnikiResponseException;
import mobi.fenririx.mobile.ui.social.Result;

import org.apache.http.client.methods.HttpPost;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class RequestTokenTask extends CallbackAsyncTask<Result> {

    /**
     * Value of the code query parameter taken from the redirect.
     */
    private final String authorizationCode;

    public RequestTokenTask(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    @Override
    protected Result doTask() throws Exception {
        String url =
                "https://api.odnoklassniki.ru/oauth/token.do"
                + "?code=" + authorizationCode
                + "&redirect_uri=" + OdnoklasnikiAuthActivity.REDIRECT_URI
                + "&grant_type=" + "authorization_code"
                + "&client_id=" + "YOUR_CLIENT_ID"
                + "&client_secret=" + "YOUR_CLIENT_SECRET";
        HttpPost request = new HttpPost(url);
        request.setHeader("Content-type", "application/x-www-form-urlencoded");
        // The whole body is read into one string before parsing begins.
        String response = App.getHttpClient().execute(request, new StringResult());
        String accessToken = null;
        String tokenType = null;
        String refreshToken = null;
        String error = null;
        String errorDescription = null;


        // The first nextToken consumes the opening brace. Each nextValue then moves to the next
        // field's value, whose name getCurrentName returns, and the loop ends at the closing brace
        // of the top-level object. Unknown fields go through skipChildren, so a nested object or
        // array cannot end the loop early.
        JsonParser parser = new JsonFactory().createJsonParser(response);

        for (parser.nextToken(); parser.nextValue() != JsonToken.END_OBJECT; ) {
            String valueName = parser.getCurrentName();
            if (valueName.equals("access_token")) {
                accessToken = parser.getText();
            }
            else if (valueName.equals("token_type")) {
                tokenType = parser.getText();
            }
            else if (valueName.equals("refresh_token")) {
                refreshToken = parser.getText();
            }
            else if (valueName.equals("error")) {
                error = parser.getText();
            }
            else if (valueName.equals("error_description")) {
                errorDescription = parser.getText();
            }
            else {
                parser.skipChildren();
            }
        }

        // A reported error takes precedence over any tokens:
        // {"error":"invalid_grant","error_description":"x"} yields the message "invalid_grant, x",
        // and a missing description yields "invalid_grant, null".
        if (error != null) {
            throw new OdnoklasnikiResponseException(error + ", " + errorDescription);
        }

        // Success requires all three values; a reply lacking only refresh_token still fails, with
        // code -1.
        if (accessToken == null || tokenType == null || refreshToken == null) {
            throw new OdnoklasnikiResponseException("Odnoklasniki auth corrupted response", -1);
        }

        return new Result(accessToken, tokenType, refreshToken);
    }

}
