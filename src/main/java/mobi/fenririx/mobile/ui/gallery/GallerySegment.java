/*
 * Top-level gallery page: a row of source tabs and a camera button sit over a container that holds
 * one child segment at a time. The child is the phone gallery as a grid or by tags, or the
 * Facebook or Instagram picture segment. Choosing a tab goes through setSourceMode, which tears
 * down the current child and builds a fresh one; the chosen tab index is kept in subpage and saved
 * across recreation. Taps on phone pictures either open the detail or editor screen or, in select
 * mode, hand the picture URI back to the calling activity. Scrolling the active child's list hides
 * and shows the tabs and the camera button.
 */
package mobi.fenririx.mobile.ui.gallery;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.common.ui.RadioButtonController;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.edit.EditPictureActivityAbstract;
import mobi.fenririx.mobile.ui.social.facebook.FacebookAlbumsSegment;
import mobi.fenririx.mobile.ui.social.instagram.InstagramPicturesSegment;

public class GallerySegment extends UiSegment {
   /**
    * MODE_NORMAL opens tapped pictures, and MODE_SELECT returns them as the activity result; only
    * setSelectMode changes it here.
    */
   protected int mode = MODE_NORMAL;
    
    public final static int MODE_NORMAL = 0;
    public final static int MODE_SELECT = 1;
    
    /**
     * Source tab indices; they serve both as keys in the tab button map and as the value kept in
     * subpage.
     */
    private static final int SOURCE_MODE_GALLERY = 0;
    private static final int SOURCE_MODE_GALLERY_TAGS = 1;
    private static final int SOURCE_MODE_FACEBOOK = 2;
    private static final int SOURCE_MODE_INSTAGRAM = 3;
    
    private HideShowPanelController cameraButtonHideShowController;
    private HideShowPanelController tabsHideShowController;
    private ViewGroup container;
    
    private PhoneGallerySegment phoneGallerySegment;
    private FacebookAlbumsSegment facebookSegment;
    private InstagramPicturesSegment instagramPicturesSegment;
    /**
     * Override hook; setSourceMode calls it each time the Instagram tab is chosen, so subclasses
     * can supply their own segment.
     */
    protected InstagramPicturesSegment createInstagramPicturesSegment() {
        return new InstagramPicturesSegment();
    }
    
    /**
     * Index of the current source tab; it is restored from saved state and applied when the view
     * is built.
     */
    private int subpage = 0;
    
    /**
     * Stored so that each newly created Facebook segment receives it; changing it does not reach a
     * segment that already exists.
     */
    private View.OnClickListener onLogInClickListener;
    public void setOnLogInClickListener(View.OnClickListener onLogInClickListener) {
        this.onLogInClickListener = onLogInClickListener;
    }
    
    /**
     * Override hook called each time the Facebook tab is chosen.
     */
    protected FacebookAlbumsSegment createFacebookSegment(){
        return new FacebookAlbumsSegment();
    }
    
    /**
     * Bridges phone-gallery item events to this segment. A single tap and a double tap both end in
     * opening or returning the picture; a long press does nothing unless overridden.
     */
    private final OnItemClickListener onGalleryItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(long imageId, Bitmap picture) {
            onGalleryItemClick(imageId);
        }

        @Override
        public void onItemLongClick(long imageId) {
            onGalleryItemLongClick(imageId);
        }

        @Override
        public void onItemDoubleTap(long imageId, Bitmap picture) {
            onGalleryItemDoubleClick(imageId, picture);
        }
    };
    
    /**
     * Passed to every child segment, so scrolling any active list feeds both hide/show
     * controllers.
     */
    private AbsListView.OnScrollListener onListScrollListener = new AbsListView.OnScrollListener() {
        
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            tabsHideShowController.interpretListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            cameraButtonHideShowController.interpretListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    };
    
    protected void onGalleryItemLongClick(long imageId) {
    }

    /**
     * Builds the picture's content URI from its MediaStore id, e.g. id 42 gives the external
     * images URI with "/42" appended.
     */
    protected void onGalleryItemDoubleClick(long imageId, Bitmap picture) {
        Uri pictureUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(imageId));
        Activity activity = getActivity();
        
        switch (mode) {
        // Opens the editor with a card made from the URI. The decoded bitmap, when present, is
        // passed as a preview, and the pull-in animation replaces the default transition.
        case MODE_NORMAL: {
            CardData card = CardsUtils.createCardFromUri(getActivity(), pictureUri);
            Intent editIntent = new Intent(getActivity(), EditPictureActivityAbstract.getSubclass());
            editIntent.putExtra("card_data", card);
            editIntent.putExtra("internal_launch", true);
            if (picture != null){
                editIntent.putExtra("preview", picture);
            }
            editIntent.putExtra("origin", Integer.valueOf(2));
            activity.startActivity(editIntent);
            activity.overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
            break;
        }
        // Reuses the launching intent to carry the URI back with RESULT_OK, then closes the
        // screen, which completes the pick for the caller.
        case MODE_SELECT: {
            Intent intent = activity.getIntent();
            intent.setData(pictureUri);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
            break;
        }
        default:
            AssertDebug.fail();
        }
    }
    
    /**
     * Must be called before any item is tapped; GalleryActivity calls it for pick and get-content
     * launches.
     */
    public void setSelectMode() {
        mode = MODE_SELECT;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (getView() != null) {
            outState.putInt(EXTRA_SHOW_SUBPAGE, subpage);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Without the key, subpage keeps its current value (0, the gallery grid, on a fresh
            // segment). Before the view exists, setSourceMode only records the index, and
            // onViewCreated then builds that tab.
            if (savedInstanceState.containsKey(EXTRA_SHOW_SUBPAGE)) {
                setSourceMode(savedInstanceState.getInt(EXTRA_SHOW_SUBPAGE));
            }
            super.onRestoreInstanceState(savedInstanceState);
        }
    }
    
    
    @Override
    public View onCreateView(Context context, LayoutInflater layoutInflater, ViewGroup rootView) {
        return layoutInflater.inflate(R.layout.gallery_tabs_segment, null);
    }
    
    @Override
    public void onViewCreated(Context context, View view) {
        container = (ViewGroup) view.findViewById(R.id.container);
        
        // The camera activity comes from the app's projectClasses, so whichever camera class the
        // app reports is the one launched.
        View.OnClickListener onCameraClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonApp commonApp = CommonApp.Util.getCommonApp(getActivity());
                Intent intent = new Intent(getActivity(), commonApp.projectClasses().getCameraClass());
                Activities.startActivityNoAnimation(getActivity(), intent);
            }
        };
        view.findViewById(R.id.camera).setOnClickListener(onCameraClickListener);
        
        // As the child list scrolls, the tab bar hides upward and the camera button hides
        // downward.
        tabsHideShowController = new HideShowPanelController(view, R.id.mode_selector, HideShowPanelController.Direction.UP);
        cameraButtonHideShowController = new HideShowPanelController(view, R.id.camera, HideShowPanelController.Direction.DOWN);
        
        // Maps each source tab index to its radio button id, so selection callbacks report the tab
        // index directly.
        SparseIntArray modeIdToButtonMap = new SparseIntArray();
        modeIdToButtonMap.put(SOURCE_MODE_GALLERY, R.id.grid_mode);
        modeIdToButtonMap.put(SOURCE_MODE_GALLERY_TAGS, R.id.tags_mode);
        modeIdToButtonMap.put(SOURCE_MODE_FACEBOOK, R.id.facebook_mode);
        modeIdToButtonMap.put(SOURCE_MODE_INSTAGRAM, R.id.instagram_mode);
        RadioButtonController viewModeController = new RadioButtonController(view, R.id.mode_selector, modeIdToButtonMap);
        viewModeController.setOnItemSelectedListener(new RadioButtonController.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int mode, View view) {
                setSourceMode(mode);
            }
            
            @Override
            public void onItemSecondClick(int selectionId, View child) {
            }
        });
        // Highlights the restored tab and then builds its content; setSourceMode is called
        // explicitly here rather than relying on the selection callback.
        viewModeController.setSelection(subpage);
        
        setSourceMode(subpage);
    }
    
    @Override
    public void onResume() {
    }
    
    @Override
    public void onDestroy() {
        if (phoneGallerySegment != null) {
            phoneGallerySegment.onDestroy();
        }
    }
    

    
    /**
     * Request code given to every new Instagram segment; it stays 202 unless
     * setInstagramRequestCode changes it.
     */
    private int instagramRequestCode = 202;
    
    public void setInstagramRequestCode(int instagramRequestCode) {
        this.instagramRequestCode = instagramRequestCode;
        // Also pushes the new code to a live Instagram segment, so that segment uses it too.
        if (instagramPicturesSegment != null){
            instagramPicturesSegment.setRequestCode(instagramRequestCode);
        }
    }
    
    public void processInstagramCallback(int requestCode, int resultCode, Intent data){
        if (instagramPicturesSegment != null){
            instagramPicturesSegment.processInstagramCallback(requestCode, resultCode, data);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        processInstagramCallback(requestCode, resultCode, data);
    }

    private void setSourceMode(int mode) {
        // Recorded before the null check, so a mode set before the view exists is applied later by
        // onViewCreated.
        subpage = mode;
        if (container == null) {
            return;
        }
        switch (mode) {
        // Each case clears the container and drops the other children before adding a fresh one. A
        // previous phone gallery also gets onDestroy, so its content observer is unregistered.
        case SOURCE_MODE_GALLERY: {
            container.removeAllViews();
            removeSegment(instagramPicturesSegment);
            instagramPicturesSegment = null;
            removeSegment(facebookSegment);
            facebookSegment = null;
            if (phoneGallerySegment != null) {
                removeSegment(phoneGallerySegment);
                phoneGallerySegment.onDestroy();
            }
            // A new segment is always made, even when switching between grid and tags, because its
            // adapter is chosen only once from the mode, when its view is created.
            phoneGallerySegment = new PhoneGallerySegment(PhoneGallerySegment.GALLERY_MODE_GRID);
            addSegment(phoneGallerySegment);
            // Listeners are set before createView because PhoneGallerySegment reads them when
            // building its list and adapters.
            phoneGallerySegment.setOnGalleryItemClickListener(onGalleryItemClickListener);
            phoneGallerySegment.setOnListScrollListener(onListScrollListener);
            
            View galleryView = phoneGallerySegment.createView(getActivity(), getActivity().getLayoutInflater());
            container.addView(galleryView);
            break;
        }
        case SOURCE_MODE_GALLERY_TAGS: {
            container.removeAllViews();
            removeSegment(instagramPicturesSegment);
            instagramPicturesSegment = null;
            removeSegment(facebookSegment);
            facebookSegment = null;
            if (phoneGallerySegment != null) {
                removeSegment(phoneGallerySegment);
                phoneGallerySegment.onDestroy();
            }
            phoneGallerySegment = new PhoneGallerySegment(PhoneGallerySegment.GALLERY_MODE_TAGS);
            addSegment(phoneGallerySegment);
            phoneGallerySegment.setOnGalleryItemClickListener(onGalleryItemClickListener);
            phoneGallerySegment.setOnListScrollListener(onListScrollListener);
            
            View galleryView = phoneGallerySegment.createView(getActivity(), getActivity().getLayoutInflater());
            container.addView(galleryView);
            break;
        }
        case SOURCE_MODE_FACEBOOK: {
            container.removeAllViews();
            removeSegment(instagramPicturesSegment);
            instagramPicturesSegment = null;
            if (phoneGallerySegment != null) {
                removeSegment(phoneGallerySegment);
                phoneGallerySegment.onDestroy();
            }
            phoneGallerySegment = null;
            
            // The Facebook segment is not given the item click listener. It gets the log-in
            // listener and a top padding of 45 instead.
            facebookSegment = createFacebookSegment();
            addSegment(facebookSegment);
            facebookSegment.setOnListScrollListener(onListScrollListener);
            facebookSegment.setOnLogInClickListener(onLogInClickListener);
            facebookSegment.setContentTopPadding(45);
            
            View galleryView = facebookSegment.createView(getActivity(), getActivity().getLayoutInflater());
            container.addView(galleryView);
            break;
        }
        case SOURCE_MODE_INSTAGRAM: {
            container.removeAllViews();
            removeSegment(facebookSegment);
            facebookSegment = null;
            if (phoneGallerySegment != null) {
                removeSegment(phoneGallerySegment);
                phoneGallerySegment.onDestroy();
            }
            phoneGallerySegment = null;
            
            instagramPicturesSegment = createInstagramPicturesSegment();
            addSegment(instagramPicturesSegment);
            // Takes the code stored by setInstagramRequestCode before its view is built.
            instagramPicturesSegment.setRequestCode(instagramRequestCode);
            instagramPicturesSegment.setOnListScrollListener(onListScrollListener);
            instagramPicturesSegment.setContentTopPadding(45);
            
            View galleryView = instagramPicturesSegment.createView(getActivity(), getActivity().getLayoutInflater());
            container.addView(galleryView);
            break;
        }
        default:
            AssertDebug.fail();
        }
    }

    /**
     * On a single tap in normal mode, opens the app's detail activity with the picture URI as
     * initial_image_uri; in select mode, returns the URI just as a double tap does.
     * ContentUris.withAppendedId and the string form below build the same URI, e.g. id 7 gives the
     * base URI with "/7" appended.
     */
    private void onGalleryItemClick(long imageId) {
        if (mode == MODE_NORMAL) {
            CommonApp commonApp = CommonApp.Util.getCommonApp(getActivity());
            Class<?> clazz = commonApp.projectClasses().getGalleryDetailViewActivityClass();
            
            Intent intent = new Intent(getActivity(), clazz);
            Uri initialImageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
            intent.putExtra("initial_image_uri", initialImageUri);
            Activities.startActivity(getActivity(), intent);
        } else if (mode == MODE_SELECT) {
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(imageId));
            getActivity().getIntent().setData(uri);
            getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
            getActivity().finish();
        } else {
            AssertDebug.fail();
        }
    }

   
}
