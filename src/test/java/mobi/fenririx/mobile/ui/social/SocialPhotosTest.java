/*
 * Exercises the photo sources of the social networks end to end against StubServer: the gallery's
 * Instagram and Facebook tabs, the Odnoklassniki and VK rows of Settings, posting an Instagram
 * picture into the game, and liking through the Instagram API. Log-ins run without a browser. The
 * URL the auth screen's WebView loaded is fetched directly, the server's 302 target is fed back
 * into the screen's WebViewClient, and the auth screen's result Intent is handed to the caller
 * with receiveResult. Each test then follows the Intent that was started by building the next
 * activity from it, polling with waitFor wherever a list fills from the server.
 */
package mobi.fenririx.mobile.ui.social;

import static mobi.fenririx.mobile.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.facebook.Session;

import mobi.fenririx.common.http.results.StringResult;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.model.social.instagram.Instagram;
import mobi.fenririx.mobile.model.social.odnoklasinki.Odnoklasniki;
import mobi.fenririx.mobile.model.social.vkontakte.Vkontakte;
import mobi.fenririx.mobile.ui.common.PictureFullScreenGenericActivity;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.gallery.GalleryActivity;
import mobi.fenririx.mobile.ui.game_of_likes.game.GameOfLikesActivity;
import mobi.fenririx.mobile.ui.profile.SettingsActivity;
import mobi.fenririx.mobile.ui.social.facebook.gridview.FacebookPhotosActivity;
import mobi.fenririx.mobile.ui.social.instagram.InstagramAuthWebActivity;
import mobi.fenririx.mobile.ui.social.instagram.InstagramPictureFullScreenActivity;
import mobi.fenririx.mobile.ui.social.instagram.LikeInstagramPhotoCallable;
import mobi.fenririx.mobile.ui.social.odnoklasniki.OdnoklasnikiAuthActivity;
import mobi.fenririx.mobile.ui.social.odnoklasniki.albums.OdnoklasnikiAlbumsActivity;
import mobi.fenririx.mobile.ui.social.vkontakte.VkontakteAuthActivity;
import mobi.fenririx.mobile.ui.social.vkontakte.albums.VkontakteAlbumsActivity;
import mobi.fenririx.mobile.ui.social.vkontakte.photos.VkontaktePhotosActivity;
import mobi.fenririx.valentine.R;
import stubserver.StubServer;

/**
 * The photo sources of the social networks, from the gallery page and Settings, against the stand-in server, whose
 * accounts each hold the seed's albums "Holidays" (3 photos) and "Friends" (2).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialPhotosTest {

    @Rule
    public final NewStart newStart = new NewStart();

    @Before
    public void setUp() {
        // Every test reaches the server over HTTP, so it must be running before any activity is
        // built.
        StubServer.ensureStarted();
    }

    /** Opens the log-in page that the screen's WebView loaded, as the browser would, and returns where it leads. */
    private static String logInPageRedirect(Activity authActivity) throws Exception {
        WebView webView = (WebView) authActivity.findViewById(R.id.webView);
        // java.net.URL does not escape spaces, and a raw space would break the HTTP request line,
        // so spaces are encoded by hand.
        String page = shadowOf(webView).getLastLoadedUrl().replace(" ", "%20");
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects stay unfollowed so that the 302 and its Location header, the URL the auth
        // screen reacts to, can be read; following them would return the target's status instead.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static ListView listIn(Activity activity, int containerId) {
        // The first child of the container must be a ListView; the albums screens are read this
        // way.
        return (ListView) ((ViewGroup) activity.findViewById(containerId)).getChildAt(0);
    }

    /** Taps the cell of a photo grid screen (social_photos_activity). */
    private static void tapPhoto(Activity photos, int position) {
        AdapterView<?> grid = (AdapterView<?>) photos.findViewById(R.id.gridview);
        // The cell is built from the adapter rather than taken from the laid-out grid, so no
        // layout pass is needed; the click works only through a listener set on the cell view
        // itself.
        grid.getAdapter().getView(position, null, grid).performClick();
    }

    /** Logs in on the gallery's Instagram tab as the user does; returns the gallery showing the tab. */
    private static Activity galleryLoggedInToInstagram() throws Exception {
        Activity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // The Instagram tab shows a login button; its Intent is read from the shadow, so nothing
        // is actually launched.
        gallery.findViewById(R.id.instagram_mode).performClick();
        gallery.findViewById(R.id.login_button).performClick();
        Intent logIn = shadowOf(gallery).getNextStartedActivity();
        assertEquals(InstagramAuthWebActivity.class.getName(), logIn.getComponent().getClassName());

        Activity auth = Robolectric.buildActivity(InstagramAuthWebActivity.class, logIn).setup().get();
        WebView webView = (WebView) auth.findViewById(R.id.webView);
        // The redirect URL goes to shouldOverrideUrlLoading, as the WebView would hand it on
        // navigation; the assert after it checks that this alone finishes the screen.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, logInPageRedirect(auth));
        assertTrue(auth.isFinishing());
        // The same Intent is passed as the request, so the gallery's onActivityResult sees the
        // auth screen's result as if it had come back normally.
        shadowOf(gallery).receiveResult(logIn, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
        return gallery;
    }

    /** Taps the first picture of the logged-in Instagram tab (5 pictures, three to a row). */
    private static Intent tapFirstInstagramPicture(Activity gallery) throws Exception {
        ListView rows = (ListView) gallery.findViewById(R.id.listView);
        // Five pictures at three to a row make two rows (3 + 2), so a count of 2 shows the list
        // has loaded; row 0's first child is the first picture.
        waitFor(() -> rows.getAdapter().getCount() == 2);
        ((ViewGroup) rows.getAdapter().getView(0, null, rows)).getChildAt(0).performClick();
        return shadowOf(gallery).getNextStartedActivity();
    }

    @Test
    public void instagramTabLogsInListsThePicturesAndOpensOneFullScreen() throws Exception {
        Activity gallery = galleryLoggedInToInstagram();
        assertTrue(Instagram.instance(gallery).isLoggedIn());

        Intent fullScreen = tapFirstInstagramPicture(gallery);

        assertNotNull(fullScreen.getStringExtra("image_url"));
        // The Intent is resolved through the package manager rather than by reading its component,
        // so the check holds whether the Intent names the class or only matches a filter.
        assertEquals(InstagramPictureFullScreenActivity.class.getName(),
                gallery.getPackageManager().resolveActivity(fullScreen, 0).activityInfo.name);
    }

    @Test
    public void playOnAnInstagramPicturePostsItAndStartsTheGame() throws Exception {
        Activity gallery = galleryLoggedInToInstagram();
        Intent fullScreen = tapFirstInstagramPicture(gallery);
        Session session = Session.openActiveSession(gallery, true, null);
        // The session's token is handed to Auth, and the test waits for a real (not phantom)
        // log-in before the picture screen is built.
        App.getAuthStatic().facebookLogIn(session.getAccessToken(), session.getExpirationDate().getTime(), "test");
        waitFor(() -> App.getAuthStatic().isLoggedInNotPhantom());
        Activity picture = Robolectric.buildActivity(InstagramPictureFullScreenActivity.class, fullScreen).setup().get();

        ViewGroup bottomPanel = (ViewGroup) picture.findViewById(R.id.bottomPanel);
        // Services that started earlier are cleared, so the next started service is the one
        // started by the play tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The play button is the bottom panel's last child.
        bottomPanel.getChildAt(bottomPanel.getChildCount() - 1).performClick();
        Intent post = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PostCardService.class.getName(), post.getComponent().getClassName());
        // Robolectric queues a started service without running it, so PostCardService is created
        // and its onStartCommand called by hand with start id 1.
        Robolectric.buildService(PostCardService.class, post).create().get().onStartCommand(post, 0, 1);

        // The game starts only after the post completes in the background; peek leaves the Intent
        // queued until the poll succeeds.
        waitFor(() -> shadowOf(picture).peekNextStartedActivity() != null);
        Intent game = shadowOf(picture).getNextStartedActivity();
        assertEquals(GameOfLikesActivity.class.getName(), game.getComponent().getClassName());
        assertNotNull(game.getStringExtra("card_to_repost_id"));
    }

    @Test
    public void facebookTabListsTheAlbumsAndAnAlbumItsPhotos() throws Exception {
        Activity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // The Facebook session is opened before switching to the tab, so the albums can load with
        // it.
        Session.openActiveSession(gallery, true, null);
        gallery.findViewById(R.id.facebook_mode).performClick();
        ListView albums = (ListView) gallery.findViewById(R.id.albums_list);
        // Two albums, the seed's Holidays and Friends.
        waitFor(() -> albums.getAdapter().getCount() == 2);

        albums.getAdapter().getView(0, null, albums).performClick();
        Intent albumIntent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(FacebookPhotosActivity.class.getName(), albumIntent.getComponent().getClassName());
        Activity photos = Robolectric.buildActivity(FacebookPhotosActivity.class, albumIntent).setup().get();
        AdapterView<?> grid = (AdapterView<?>) photos.findViewById(R.id.gridview);
        // Three photos show that album 0 is Holidays.
        waitFor(() -> grid.getAdapter().getCount() == 3);

        tapPhoto(photos, 0);
        Intent picture = shadowOf(photos).getNextStartedActivity();
        assertEquals(PictureFullScreenGenericActivity.class.getName(), picture.getComponent().getClassName());
        assertNotNull(picture.getStringExtra("image_url"));
    }

    @Test
    public void odnoklassnikiRowLogsInOpensTheAlbumsAndLogsOut() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.odnoklassniki).performClick();
        Intent logIn = shadowOf(settings).getNextStartedActivity();
        assertEquals(OdnoklasnikiAuthActivity.class.getName(), logIn.getComponent().getClassName());

        Activity auth = Robolectric.buildActivity(OdnoklasnikiAuthActivity.class, logIn).setup().get();
        WebView webView = (WebView) auth.findViewById(R.id.webView);
        // As on Instagram, the redirect URL is handed to shouldOverrideUrlLoading; here the finish
        // is polled, since it can come after the call returns.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, logInPageRedirect(auth));
        waitFor(auth::isFinishing);
        shadowOf(settings).receiveResult(logIn, Activity.RESULT_OK, shadowOf(auth).getResultIntent());

        assertTrue(Odnoklasniki.implementation().isLoggedIn());
        // After a successful log-in, Settings itself goes on to the albums screen.
        Intent albumsIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(OdnoklasnikiAlbumsActivity.class.getName(), albumsIntent.getComponent().getClassName());
        Activity albums = Robolectric.buildActivity(OdnoklasnikiAlbumsActivity.class, albumsIntent).setup().get();
        // The seed's two albums.
        waitFor(() -> listIn(albums, R.id.content).getAdapter().getCount() == 2);

        // Tapping the row again while logged in asks for confirmation; the positive button logs
        // out.
        settings.findViewById(R.id.odnoklassniki).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positive_button).performClick();
        assertFalse(Odnoklasniki.implementation().isLoggedIn());
    }

    @Test
    public void vkontakteEntryLogsInAndLeadsFromTheAlbumsToAPhotoInTheEditor() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.odnoklassniki).getParent();
        // The VK row is found as the next sibling of the Odnoklassniki row in their shared parent,
        // so the test depends on that row order.
        rows.getChildAt(rows.indexOfChild(settings.findViewById(R.id.odnoklassniki)) + 1).performClick();
        Intent logIn = shadowOf(settings).getNextStartedActivity();
        assertEquals(VkontakteAuthActivity.class.getName(), logIn.getComponent().getClassName());

        // The user first refuses: the blank page comes with the error in its query, not in a fragment.
        Activity refused = Robolectric.buildActivity(VkontakteAuthActivity.class, new Intent(logIn)).setup().get();
        // The refusal screen works on a copy of the log-in Intent; the original is reused for the
        // successful attempt below.
        WebView refusedView = (WebView) refused.findViewById(R.id.webView);
        // This screen reacts in onPageStarted rather than in shouldOverrideUrlLoading.
        shadowOf(refusedView).getWebViewClient().onPageStarted(refusedView, "https://oauth.vk.com/blank.html?error=access_denied", null);
        assertTrue(refused.isFinishing());
        assertNotNull(shadowOf(refused).getResultIntent().getStringExtra(VkontakteAuthActivity.RESULT_EXTRA_ERROR));
        // The refusal still comes back as RESULT_OK; its result carries the error extra checked
        // above, and VK must stay logged out.
        shadowOf(settings).receiveResult(logIn, Activity.RESULT_OK, shadowOf(refused).getResultIntent());
        assertFalse(Vkontakte.isLoggedIn());

        Activity auth = Robolectric.buildActivity(VkontakteAuthActivity.class, logIn).setup().get();
        WebView webView = (WebView) auth.findViewById(R.id.webView);
        // The successful redirect goes through onPageStarted too, and its result is delivered with
        // the same request Intent.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, logInPageRedirect(auth), null);
        shadowOf(settings).receiveResult(logIn, Activity.RESULT_OK, shadowOf(auth).getResultIntent());

        assertTrue(Vkontakte.isLoggedIn());
        // As with Odnoklassniki, a log-in leads Settings straight on to the albums.
        Intent albumsIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(VkontakteAlbumsActivity.class.getName(), albumsIntent.getComponent().getClassName());
        Activity albums = Robolectric.buildActivity(VkontakteAlbumsActivity.class, albumsIntent).setup().get();
        ListView albumList = listIn(albums, R.id.content);
        waitFor(() -> albumList.getAdapter().getCount() == 2);

        // Album 0 has three photos, which shows it is Holidays.
        albumList.getAdapter().getView(0, null, albumList).performClick();
        Intent photosIntent = shadowOf(albums).getNextStartedActivity();
        assertEquals(VkontaktePhotosActivity.class.getName(), photosIntent.getComponent().getClassName());
        Activity photos = Robolectric.buildActivity(VkontaktePhotosActivity.class, photosIntent).setup().get();
        AdapterView<?> grid = (AdapterView<?>) photos.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() == 3);

        tapPhoto(photos, 0);
        // The editor starts after background work, so the poll peeks; the serializable card_data
        // extra carries the picture to edit.
        waitFor(() -> shadowOf(photos).peekNextStartedActivity() != null);
        Intent editor = shadowOf(photos).getNextStartedActivity();
        assertEquals(EditPictureActivity.class.getName(), editor.getComponent().getClassName());
        assertNotNull(editor.getSerializableExtra("card_data"));
    }

    @Test
    public void aLikeOfAnInstagramPhotoReachesInstagram() throws Exception {
        Activity gallery = galleryLoggedInToInstagram();
        // The media id is taken from the extra that the first picture's full-screen Intent
        // carries.
        String mediaId = tapFirstInstagramPicture(gallery).getStringExtra("source_service_share_id");
        String token = Instagram.instance(gallery).getToken();
        String media = "https://api.instagram.com/v1/users/self/media/recent?access_token=" + token;

        // call() runs the request on the test thread, so the server has the like when the next
        // line reads it back.
        new LikeInstagramPhotoCallable(App.getHttpClient(), mediaId, token, true).call();
        // The user's recent media are read back through the app's HTTP client; the JSON must show
        // user_has_liked true after a like and must not after the unlike.
        assertTrue(App.getHttpClient().execute(media, new StringResult()).contains("\"user_has_liked\":true"));
        new LikeInstagramPhotoCallable(App.getHttpClient(), mediaId, token, false).call();
        assertFalse(App.getHttpClient().execute(media, new StringResult()).contains("\"user_has_liked\":true"));
    }
}
