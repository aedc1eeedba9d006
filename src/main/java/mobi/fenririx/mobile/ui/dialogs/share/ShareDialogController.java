package mobi.fenririx.mobile.ui.dialogs.share;

/**
 * What the share dialog's buttons do. setTimeout sets how long a shared link stays valid, in
 * seconds (0: no limit), for the link shares that follow.
 */
public interface ShareDialogController {
    void onBcamShare();

    void onGameShare();

    void onFacebookShare();

    void onFacebookChatShare();

    void onWhatsappShare();

    void onICQShare();

    void onInstagramShare();

    void onSendlinkShare();

    void onSmsShare();

    void onExternalShare();

    void onSaveToGallery();

    void setTimeout(int timeout);
}
