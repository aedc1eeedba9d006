package mobi.fenririx.mobile.ui.front;

import android.app.Activity;
import android.content.Intent;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;

import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.mobile.AppTests;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCCard;

/**
 * Going offline and starting screens for the tests of the front, events and photo-of-the-day pages; the rest
 * is AppTests'.
 */
public final class FrontTests {

    private FrontTests() {
    }

    /** Cuts the app's client off from every host (through a proxy that no name resolves to), or joins it again. */
    public static void offline(boolean offline) {
        App.getHttpClient().client().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                offline ? new HttpHost("offline.invalid", 80) : null);
    }

    /** The intent the activity started last, checked for its class. */
    public static Intent started(Activity from, Class<?> type) {
        return AppTests.startedIntent(from, type);
    }

    /** Starts the screen of the intent (through a Parcel, as the system hands intents on), laid out. */
    public static <T extends Activity> T start(Intent intent, Class<T> type) {
        T activity = AppTests.handedOn(intent, type);
        AppTests.layout(activity);
        return activity;
    }

    /** Posts a public card with no tags as the client's user; returns it. */
    public static BCCard postCard(HttpClient client) throws Exception {
        return AppTests.postCard(client, null);
    }
}
