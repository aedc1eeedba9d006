/*
 * Adds sharing to the inherited picture viewer. A share request stores the picture URI and the
 * comma-joined tags in one share adapter, then opens a dialog that is built lazily around that
 * adapter. The adapter survives recreation through the instance-state bundle, while the dialog is
 * created once and reused.
 */
package mobi.fenririx.mobile.ui.gallery;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.ShareLinkService;
import mobi.fenririx.mobile.ui.common.OriginalImageShareAdapterCustomImplementation;
import mobi.fenririx.mobile.ui.dialogs.share.OriginalImageShareAdapter;
import mobi.fenririx.mobile.ui.dialogs.share.ShareDialog;
import mobi.fenririx.mobile.ui.gallery.detail.GalleryDetailViewActivityAbstract;

public class GalleryDetailViewActivity extends GalleryDetailViewActivityAbstract {
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int SHARE_DIALOG = 2;
    
    private OriginalImageShareAdapter shareAdapter;
    private ShareDialog shareDialog;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the adapter state written by onSaveInstanceState; code below still checks for
        // null before using the adapter.
        shareAdapter = OriginalImageShareAdapterCustomImplementation.restore(savedInstanceState, this, ShareLinkService.class);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (shareAdapter != null) {
            shareAdapter.onSaveInstanceState(outState);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
       if (id == SHARE_DIALOG){
            return getShareDialog();
       }
       
       return super.onCreateDialog(id);
    }

    @Override
    protected void showShareDialog(Uri pictureUri, String[] tags) {
        // One adapter is kept for the activity's life, and the cached dialog holds this same
        // object, so later calls only update its URI and tags.
        if (shareAdapter == null){
            shareAdapter = new OriginalImageShareAdapterCustomImplementation(pictureUri, this, ShareLinkService.class);
        }
        
        shareAdapter.setUriToShare(pictureUri);
        if (tags == null){
            shareAdapter.setTags(null);
        }
        else{
            // Tags become one comma-separated string, for example {"sea", "sun"} gives "sea,sun";
            // a null array clears the tags instead.
            String tagsStr = TextUtils.join(",", tags);
            shareAdapter.setTags(tagsStr);
        }
        
        showDialog(SHARE_DIALOG);
    }
    
    
    /**
     * Built on the first request and cached, so onCreateDialog returns the same dialog with its
     * share, game and gallery options set only once.
     */
    private ShareDialog getShareDialog() {
        if (shareDialog == null){
            shareDialog = new ShareDialog(this, App.getAuthStatic(), shareAdapter);
            shareDialog.setShowSendToBcamButton(false);
            shareDialog.setShowGameButton(true);
            shareDialog.setShowGallery(false);
        }
        return shareDialog;
    }
    
}
