package mobi.fenririx.mobile.ui.edit;

import android.app.Dialog;
import android.content.Intent;

import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.model.ShareLinkService;
import mobi.fenririx.mobile.ui.dialogs.share.RenderAndShareAdapter;
import mobi.fenririx.mobile.ui.dialogs.share.ShareDialog;
import mobi.fenririx.mobile.ui.game_of_likes.push.PushNewPhotoActivity;
import mobi.fenririx.mobile.ui.game_of_likes.push.SelectPhotoToPushActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;

/**
 * The editor that the app starts: the share dialog for Done, and where to go once the card is queued for
 * posting (the feed with its upload rows, or the game's push dialog, which pushes this upload).
 */
public class EditPictureActivity extends EditPictureActivityAbstract {

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == SHARE_DIALOG) {
            shareAdapter = new RenderAndShareAdapter(this, this, ShareLinkService.class);
            return new ShareDialog(this, CommonApp.Util.getCommonApp(this).getAuth(), shareAdapter);
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onShareFinish(boolean justSavedToGallery, String requestId) {
        if (justSavedToGallery) {
            return;
        }
        if (activityMode == ActivityMode.SEND_TO_GAME_FEED) {
            // Back to the game's push dialog that opened the camera (closing the camera), which pushes this upload.
            Intent push = new Intent(this, SelectPhotoToPushActivity.class);
            push.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            push.putExtra(PushNewPhotoActivity.EXTRA_REQUEST_KEY, requestId);
            startActivity(push);
        } else {
            Intent main = new Intent(this, MainActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            main.putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_DOMIK);
            startActivity(main);
        }
    }
}
