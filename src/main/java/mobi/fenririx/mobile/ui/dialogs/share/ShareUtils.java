package mobi.fenririx.mobile.ui.dialogs.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.UUID;

import mobi.fenririx.mobile.model.ShareLinkService;

/**
 * Share links: a link to the picture is handed out at once while a ShareLinkService uploads the
 * picture behind it, to be seen for timeout seconds (0: no limit).
 */
public final class ShareUtils {
    private ShareUtils() {
    }

    public static String createLinkForSharing(Activity activity, Uri uri, int timeout) {
        return createLinkForSharing(activity, ShareLinkService.class, uri, timeout);
    }

    /**
     * Opens the messaging app with a new link to the picture as the message text.
     */
    public static void onSmsShare(Activity activity, Class<?> shareLinkServiceClass, Uri uri, int timeout) {
        String link = createLinkForSharing(activity, shareLinkServiceClass, uri, timeout);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        intent.putExtra("sms_body", link);
        activity.startActivity(intent);
    }

    private static String createLinkForSharing(Activity activity, Class<?> shareLinkServiceClass, Uri uri, int timeout) {
        String linkId = UUID.randomUUID().toString();
        Intent intent = new Intent(activity, shareLinkServiceClass);
        intent.putExtra(ShareLinkService.EXTRA_URI, uri);
        intent.putExtra(ShareLinkService.EXTRA_LINK_ID, linkId);
        intent.putExtra(ShareLinkService.EXTRA_TIMEOUT, timeout);
        activity.startService(intent);
        return ShareLinkService.getLink(linkId);
    }
}
