package mobi.fenririx.mobile.ui.dialogs.share;

import android.app.Activity;
import android.net.Uri;

/**
 * The editor's share dialog controller. Posting to the app (and Facebook) goes straight back to the
 * editor, whose post the posting service renders and keeps in the gallery. Any other button first has
 * the editor render and save the card into the gallery; once the rendered picture is there
 * (postRenderAction), the chosen share goes on: keeping it in the gallery is done, any other share
 * hands the rendered picture to that app, after which the editor ends as after saving. "Send a link"
 * and "Other apps" show a chooser that the editor owns, so the editor stays open for them.
 */
public class RenderAndShareAdapter implements ShareDialogController {

    /**
     * What the editor does for the share dialog.
     */
    public interface RenderActivityActions {
        void renderAndSave();

        void proceedShare(boolean justSavedToGallery, boolean justShare);
    }

    private enum Action {
        GALLERY, FACEBOOK_CHAT, WHATSAPP, ICQ, INSTAGRAM, SENDLINK, SMS, EXTERNAL
    }

    private final Activity activity;
    private final RenderActivityActions actions;
    private final Class<?> shareLinkServiceClass;
    private int timeout;
    private Action pendingAction;

    public RenderAndShareAdapter(Activity activity, RenderActivityActions actions, Class<?> shareLinkServiceClass) {
        this.activity = activity;
        this.actions = actions;
        this.shareLinkServiceClass = shareLinkServiceClass;
    }

    private void render(Action action) {
        pendingAction = action;
        actions.renderAndSave();
    }

    /**
     * Goes on with the share asked for, now that the card is rendered to renderedUri.
     */
    public void postRenderAction(Uri renderedUri) {
        Action action = pendingAction;
        pendingAction = null;
        if (action == null) {
            return;
        }
        OriginalImageShareAdapter share = new OriginalImageShareAdapter(renderedUri, activity, shareLinkServiceClass);
        share.setTimeout(timeout);
        switch (action) {
        case GALLERY:
            break;
        case FACEBOOK_CHAT:
            share.onFacebookChatShare();
            break;
        case WHATSAPP:
            share.onWhatsappShare();
            break;
        case ICQ:
            share.onICQShare();
            break;
        case INSTAGRAM:
            share.onInstagramShare();
            break;
        case SENDLINK:
            share.onSendlinkShare();
            return;
        case SMS:
            share.onSmsShare();
            break;
        case EXTERNAL:
            share.onExternalShare();
            return;
        }
        actions.proceedShare(true, false);
    }

    @Override
    public void onBcamShare() {
        actions.proceedShare(false, false);
    }

    @Override
    public void onGameShare() {
        actions.proceedShare(false, false);
    }

    @Override
    public void onFacebookShare() {
        actions.proceedShare(false, true);
    }

    @Override
    public void onFacebookChatShare() {
        render(Action.FACEBOOK_CHAT);
    }

    @Override
    public void onWhatsappShare() {
        render(Action.WHATSAPP);
    }

    @Override
    public void onICQShare() {
        render(Action.ICQ);
    }

    @Override
    public void onInstagramShare() {
        render(Action.INSTAGRAM);
    }

    @Override
    public void onSendlinkShare() {
        render(Action.SENDLINK);
    }

    @Override
    public void onSmsShare() {
        render(Action.SMS);
    }

    @Override
    public void onExternalShare() {
        render(Action.EXTERNAL);
    }

    @Override
    public void onSaveToGallery() {
        render(Action.GALLERY);
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
