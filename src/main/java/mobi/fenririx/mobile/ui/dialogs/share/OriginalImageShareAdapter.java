/*
 * Handles each share-dialog button for one image Uri held in result. Buttons take one of three
 * paths. They post a card built by createCard through PostCardService when the user is logged in,
 * send a text link made by ShareUtils.createLinkForSharing from result and timeout, or send result
 * itself as an image stream to one package or a chooser dialog. Every handler except onSmsShare
 * ends in doFlurryLogging. setTags, setOrigin, setSourceService, setSourceServiceShareId and
 * setTimeout must run before the handler that uses them, and only result survives
 * onSaveInstanceState and restore.
 */
package mobi.fenririx.mobile.ui.dialogs.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.model.card.Tags;
import mobi.fenririx.mobile.model.card.post.PostCardParams;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.ui.dialogs.SendImageIntentChooserDialog;

public class OriginalImageShareAdapter implements ShareDialogController {

    /**
     * Key of the nested bundle that onSaveInstanceState writes and restore reads, keeping this
     * adapter's entry apart from the host's own keys.
     */
    protected static final String SAVE_TAG = "mobi.fenririx.mobile.ui.common.OriginalImageShareAdapter:data";
    protected static final String RESULT_TAG = "result";
    /**
     * Null after the two-argument constructor until setUriToShare is called; createCard and
     * onSaveToGallery dereference it.
     */
    protected Uri result;
    private final Class<?> shareLinkServiceClass;
    protected String tags;
    protected final Activity activity;
    private int sourceService;
    private String sourceServiceShareId;
    /**
     * Passed to link creation and SMS sharing and reported in every Flurry event; zero until
     * setTimeout is called.
     */
    private int timeout;
    private Popup popup;
    /**
     * Default origin for cards built from file or scheme-less Uris; setOrigin overrides it.
     */
    private int origin = 12;

    protected CardData createCard() {
        CardData card;
        // A Uri with a non-empty scheme other than file, such as a content Uri, becomes a card
        // through CardsUtils.createCardFromUri, and tags, origin and source fields are not
        // applied; a file Uri or bare path instead gets a new CardData filled from this adapter's
        // fields.
        if (Utils.isNotEmpty(result.getScheme()) && !"file".equals(result.getScheme())) {
            card = CardsUtils.createCardFromUri(activity, result);
        } else {
            card = new CardData();
            card.source = result;
            card.tags = tags;
            card.origin = origin;
            card.sourceService = sourceService;
            card.sourceServiceShareId = sourceServiceShareId;
        }
        return card;
    }

    public OriginalImageShareAdapter(Uri result, Activity activity,
                                     Class<?> shareLinkServiceClass) {
        this.activity = activity;
        this.shareLinkServiceClass = shareLinkServiceClass;
        this.result = result;
        this.popup = new Popup(activity);
    }

    public OriginalImageShareAdapter(Activity activity, Class<?> shareLinkServiceClass) {
        this.activity = activity;
        this.shareLinkServiceClass = shareLinkServiceClass;
        this.result = null;
        this.popup = new Popup(activity);
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * Returns null when there is no saved state or no nested bundle; only the Uri comes back, so
     * the caller must set tags, timeout, origin and source fields again.
     */
    public static OriginalImageShareAdapter restore(Bundle savedInstanceState,
                                                    Activity activity,
                                                    Class<?> shareLinkServiceClass) {
        OriginalImageShareAdapter adapter = null;
        if (savedInstanceState != null) {
            Bundle savedData = savedInstanceState.getBundle(SAVE_TAG);
            if (savedData != null) {
                final Uri result = savedData.getParcelable(RESULT_TAG);

                adapter = new OriginalImageShareAdapter(result, activity, shareLinkServiceClass);
            }
        }
        return adapter;
    }

    public void setUriToShare(Uri result) {
        this.result = result;
    }

    public void onSaveInstanceState(Bundle outState) {
        Bundle saveData = new Bundle();
        // Only result is saved; the other fields are lost across recreation unless the owner
        // reapplies them.
        saveData.putParcelable(RESULT_TAG, result);
        outState.putBundle(SAVE_TAG, saveData);
    }

    @Override
    public void onGameShare() {
        // Takes the same card-posting path as onBcamShare.
        onBcamShare();
    }

    @Override
    public void onFacebookShare() {
        CommonApp commonApp = CommonApp.Util.getCommonApp(activity);
        Auth auth = commonApp.getAuth();
        // When isLoggedInNotPhantom is false nothing is posted, but the Flurry event below is
        // still logged.
        if (auth.isLoggedInNotPhantom()) {
            // The first constructor flag is true here and false in onBcamShare; otherwise the two
            // handlers send identical requests.
            final PostCardParams params = new PostCardParams(true, false, false);
            params.postOriginal = true;
            CardData card = createCard();
            Intent intent = new Intent(activity, PostCardService.class);
            intent.putExtra("action", 0);
            intent.putExtra("card", card);
            intent.putExtra("params", params);
            // A fresh random id per call, so two taps start two separately identified post
            // requests.
            String requestKey = UUID.randomUUID().toString();
            intent.putExtra("request_id", requestKey);
            activity.startService(intent);
            // The popup shows as soon as the service is asked to start, without waiting for the
            // post to finish.
            popup.show();            
        }
        doFlurryLogging("bright camera");
    }

    @Override
    public void onBcamShare() {
        CommonApp commonApp = CommonApp.Util.getCommonApp(activity);
        Auth auth = commonApp.getAuth();
        if (auth.isLoggedInNotPhantom()) {
            final PostCardParams params = new PostCardParams(false, false, false);
            params.postOriginal = true;
            CardData card = createCard();
            Intent intent = new Intent(activity, PostCardService.class);
            intent.putExtra("action", 0);
            intent.putExtra("card", card);
            intent.putExtra("params", params);
            String requestKey = UUID.randomUUID().toString();
            intent.putExtra("request_id", requestKey);
            activity.startService(intent);
            popup.show();            
        }
        doFlurryLogging("bright camera");
    }

    @Override
    public void onFacebookChatShare() {
        final String photoLink = ShareUtils.createLinkForSharing(activity, result, timeout);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, photoLink);

        // Looks for an activity of the exact package among those accepting plain text; if none is
        // found nothing starts, yet the event is still logged.
        final List<ResolveInfo> resolveList = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
        for (ResolveInfo resolveInfo : resolveList) {
            if (resolveInfo.activityInfo.packageName.equals("com.facebook.orca")) {
                shareIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                activity.startActivity(shareIntent);
                break;
            }
        }

        doFlurryLogging("FB chat");
    }

    @Override
    public void onWhatsappShare() {
        final String photoLink = ShareUtils.createLinkForSharing(activity, result, timeout);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, photoLink);

        final List<ResolveInfo> resolveList = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
        for (ResolveInfo resolveInfo : resolveList) {
            // Matched case-insensitively; the first matching activity is started and the loop
            // stops.
            if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.whatsapp")) {
                shareIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                activity.startActivity(shareIntent);
                break;
            }
        }
        doFlurryLogging("WhatsApp");
    }

    @Override
    public void onICQShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, result);
        // setPackage limits resolution to that one package instead of scanning query results as
        // the link handlers do.
        intent.setPackage("com.icq.mobile.client");
        doFlurryLogging("ICQ");
        activity.startActivity(intent);
    }

	public void setOrigin(int origin) {
		this.origin = origin;
	}
	
	public void setSourceService(int sourceService) {
		this.sourceService = sourceService;
	}
	
	public void setSourceServiceShareId(String sourceServiceShareId) {
		this.sourceServiceShareId = sourceServiceShareId;
	}
    
    @Override
    public void onSendlinkShare() {
        final String photoLink = ShareUtils.createLinkForSharing(activity, result, timeout);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, photoLink);

        // The chooser gets its own Flurry event name, separate from the Sendlink event logged
        // below.
        SendImageIntentChooserDialog sendImageIntentChooserDialog = new SendImageIntentChooserDialog(activity, shareIntent);
        sendImageIntentChooserDialog.setFlurryEventName("Send link external default");
        sendImageIntentChooserDialog.show();

        doFlurryLogging("Sendlink");
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void onExternalShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // Unlike onSendlinkShare, this sends the image Uri itself, not a link to it.
        intent.putExtra(Intent.EXTRA_STREAM, result);
        SendImageIntentChooserDialog sendImageIntentChooserDialog = new SendImageIntentChooserDialog(activity, intent);
        sendImageIntentChooserDialog.setFlurryEventName("Share external default");
        sendImageIntentChooserDialog.show();
        doFlurryLogging("Share to external app");
    }

    @Override
    public void onInstagramShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, result);
        intent.setPackage("com.instagram.android");
        activity.startActivity(intent);
        doFlurryLogging("Instagram");
    }

    @Override
    public void onSaveToGallery() {
        try {
            String path = result.getPath();
            File file = new File(path);
            // When the Uri's path is not a readable file, as with content Uris, the DATA column of
            // the first row is used; with no cursor, row or column, the unreadable path is passed
            // on unchanged.
            if (!file.canRead()) {
                // Not a readable file path: resolve the real path through the content resolver
                Cursor cursor = activity.getContentResolver().query(result, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        final int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (idx >= 0) {
                            path = cursor.getString(idx);
                        }
                    }
                    cursor.close();
                }
            }
            String description = null;
            if (tags != null) {
                // Tags become the gallery entry's description only when set; otherwise description
                // stays null.
                description = Tags.serializeDescription(tags, null);
            }
            // insertImage throws FileNotFoundException when the path cannot be opened; the catch
            // below prints it and the Flurry event is still logged.
            String saved = MediaStore.Images.Media.insertImage(activity.getContentResolver(), path, "Bright Camera",
                    description);
            // The string returned by insertImage and the same description are passed to
            // CardsUtils.describe.
            CardsUtils.describe(activity, saved, description);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        doFlurryLogging("Save to gallery");
    }

    @Override
    public void onSmsShare() {
        // Logs no Flurry event of its own here, unlike the other handlers.
        ShareUtils.onSmsShare(activity, shareLinkServiceClass, result, timeout);
    }

    protected void doFlurryLogging(String service) {
        HashMap<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("Service", service);
        // The timeout goes in as a string, e.g. "0" when setTimeout was never called.
        eventParams.put("Timeout", "" + timeout);
        FlurryAgent.logEvent("Share original: dialog button click", eventParams);
        Log.d("Share original: dialog button click " + service);
    }

}
