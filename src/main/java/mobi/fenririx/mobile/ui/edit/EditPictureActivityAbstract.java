/*
 * Runs the picture editor. It builds a CardData from saved state, an intent extra or a shared
 * image URI, draws it on a GL preview through PreviewRenderer and PictureRendererFrameProvider,
 * and lays glow, frame, caption and watermark views over that preview. The card object is the
 * shared state: most selector clicks and toggles change its fields and then call
 * onCardParamsChanged, which pushes those fields into the renderer and the overlay views. The GL
 * view is removed in onPause and rebuilt in onResume, and the decorations sync service stays bound
 * over the same span. The Done button acts on the mode chosen from the launch action: it saves,
 * crops, opens the share dialog or posts through PostCardService.
 */
package mobi.fenririx.mobile.ui.edit;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.BitmapInput;
import mobi.fenririx.common.Exif;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.widgets.customfonttext.Fonts;
import mobi.fenririx.common.widgets.customfonttext.FontsProvider;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.CardDecoration;
import mobi.fenririx.mobile.decorations.CorruptionCheckTask;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.decorations.Filter;
import mobi.fenririx.mobile.decorations.Frame;
import mobi.fenririx.mobile.gl.PreviewGlView;
import mobi.fenririx.mobile.gl.PreviewRenderer;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.auth.StateChanged;
import mobi.fenririx.mobile.model.card.BgrBitmap;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.model.card.post.PostCardParams;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.model.card.post.RenderAndSaveCardTask;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.CustomToast;
import mobi.fenririx.mobile.ui.common.GestureDetectorLayout;
import mobi.fenririx.mobile.ui.common.widget.DropDownList;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;
import mobi.fenririx.mobile.ui.dialogs.LogInAndGetDialog;
import mobi.fenririx.mobile.ui.dialogs.PlusDialogActivity;
import mobi.fenririx.mobile.ui.dialogs.ProgressDialog;
import mobi.fenririx.mobile.ui.dialogs.RateDialogActivity;
import mobi.fenririx.mobile.ui.dialogs.edittags.EditTagsDialog;
import mobi.fenririx.mobile.ui.dialogs.share.RenderAndShareAdapter;
import mobi.fenririx.mobile.ui.edit.adapter.Mode;
import mobi.fenririx.mobile.ui.edit.adapter.OnItemClickListener;
import mobi.fenririx.mobile.ui.edit.adapter.ScrollingSelectorAdapter;
import mobi.fenririx.mobile.ui.edit.widget.CaptionEditText;
import mobi.fenririx.mobile.ui.edit.widget.TransitionDrawable;

/**
 * Acts as the font source for caption widgets, as the render actions used by the share adapter,
 * and as the renderer's frame-drawn listener; concrete share handling is left to subclasses
 * through onShareFinish.
 */
public abstract class EditPictureActivityAbstract extends BcamDefaultActivity
        implements FontsProvider, RenderAndShareAdapter.RenderActivityActions, PreviewRenderer.FrameDrawnListener {

    /**
     * Set once in extractParams from the launch action, then read by onDoneButtonClick,
     * proceedShare and the render callback to decide what finishing the edit does.
     */
    protected static enum ActivityMode {
        DEFAULT, RENDER_AND_SAVE, SHARE, CROP, SEND_TO_GAME_FEED
    }

    /**
     * Looks up the concrete editor class by reflection, so callers can start it without a
     * compile-time reference; returns null when the class can't be found.
     */
    public static Class<?> getSubclass() {
        Class<?> result = null;
        try {
            result = Class.forName("mobi.fenririx.mobile.ui.edit.EditPictureActivity");
        } catch (ClassNotFoundException e) {
        }
        return result;
    }

    // Devices on which the preview has to be captured from the GL surface
    public static boolean needsGalaxyYHack() {
        // Matches on the start of Build.DEVICE, so any device string that begins with one of these
        // values counts; getCaptureMethod then picks CAPTURE_SCREEN for it.
        return Build.DEVICE.startsWith("GT-S5360") ||
                Build.DEVICE.startsWith("GT-S5830") ||
                Build.DEVICE.startsWith("GT-S5570I") ||
                Build.DEVICE.startsWith("GT-S5300") ||
                Build.DEVICE.startsWith("V768") ||
                Build.DEVICE.startsWith("GT-S5363") ||
                Build.DEVICE.startsWith("GT-S6802") ||
                Build.DEVICE.startsWith("GT-B5512") ||
                Build.DEVICE.startsWith("GT-S6102") ||
                Build.DEVICE.startsWith("cayman") ||
                Build.DEVICE.startsWith("warp2");
    }

    /**
     * Values returned by getCaptureMethod and dispatched in captureImage; only CAPTURE_UI and
     * CAPTURE_SCREEN lead to a capture there.
     */
    public static final int CAPTURE_NORMAL = 0;
    public static final int CAPTURE_UI = 1;
    public static final int CAPTURE_SCREEN = 2;

    /**
     * Launch action that makes Done render the card to the URI passed in EXTRA_OUTPUT_URI and then
     * return RESULT_OK.
     */
    public static final String ACTION_RENDER_AND_SAVE = "mobi.fenririx.mobile.ui.EditPictureActivity.action.render";
    public static final String EXTRA_OUTPUT_URI = "output_uri";

    /**
     * Launch action for which Done posts the card at once through proceedShare instead of opening
     * the share dialog.
     */
    public static final String ACTION_SEND_TO_GAME_FEED = "mobi.fenririx.mobile.ui.EditPictureActivity.action.game";

    public static final String EXTRA_CARD_DATA = "card_data";

    /**
     * The same key is used for the intent extra and the saved-instance bundle; extractParams
     * checks the saved bundle first.
     */
    public static final String SAVE_CARD_DATA = "card_data";

    /**
     * Ids for showDialog; SHARE_DIALOG is not built in onCreateDialog here and goes to the
     * superclass.
     */
    public static final int SHARE_DIALOG = 2;
    public static final int LOG_IN_AND_GET_DIALOG = 3;

    /**
     * Preference keys read in proceedShare: flags for whether each prompt was shown, and the
     * picture counts that trigger them, which default to 3 for rate and 5 for plus.
     */
    public final static String KEY_IS_RATE_SHOWN = "rate_dialog_shown";
    public final static String KEY_IS_PLUS_SHOWN = "plus_dialog_shown";
    public final static String KEY_IMAGES_TO_SHOW_RATE = "rate_dialog_cnt";
    public final static String KEY_IMAGES_TO_SHOW_PLUS = "plus_dialog_cnt";
    /**
     * Raised at most once per activity instance, by onPictureSavedOrQueuedForSend.
     */
    public static final String PICTURES_COUNT_KEY = "pictures_created_count";


    /**
     * Progress dialog shown by renderAndSave and dismissed by both task callbacks.
     */
    public static final int SAVE_CARD_PROGRESS_DIALOG = 11;

    protected ActivityMode activityMode;
    /**
     * The card being edited; it is null only when extractParams found no source, and onCreate then
     * finishes before any view or renderer is set up.
     */
    private CardData card;

    public static final String EXTRA_ORIGIN = "origin";
    public static final String EXTRA_INTERNAL_LAUNCH = "internal_launch";
    /**
     * True when the caller set EXTRA_INTERNAL_LAUNCH; only then does proceedShare consider opening
     * the rate or plus prompt.
     */
    private boolean internalLaunch;
    /**
     * Set only for the render-and-save action, from EXTRA_OUTPUT_URI; the crop path passes the
     * same field on to resultCrop.
     */
    private Uri resultOutputUri;

    // widgets
    private GLSurfaceView glSurfaceView;
    private View frameView;
    private View cropResizeOverlay;
    private ImageView glowView;
    private ImageView watermarkView;
    private View toggleSharpenButton;
    private View showOriginalButton;

    private View toggleTextButton;

    /**
     * Created only in CROP mode; cropListener uses it once the crop render finishes.
     */
    private CropHelper cropHelper;
    private PictureRendererFrameProvider frameProvider;
    private PreviewRenderer renderer;

    private CaptionEditText captionEditText;

    /**
     * True only while the show-original button is held down; onCardParamsChanged then renders the
     * plain source.
     */
    private boolean showOriginal;

    /**
     * Set by the service connection and forwarded to the selector adapter; isBound tells onPause
     * whether it has to unbind.
     */
    private DecorationsSyncService.Binder decorationsSyncServiceBinder;
    private boolean isBound;

    private TransformController transformController;

    private Auth auth;

    /**
     * Keeps the selector's locked items in step with login changes.
     */
    private final Handler<StateChanged> authStateChangedhandler = new Handler<StateChanged>(
            StateChanged.class) {
        @Override
        protected void handle(StateChanged message) {
            scrollingSelectorAdapter.setLoggedIn(message.isLoggedIn);
        }
    };
    /**
     * Reacts to the sync service's notice that the decorations were updated.
     */
    private final Handler<DecorationsSyncService.DecorationsUpdated> decorationsUpdatedHandler = new Handler<DecorationsSyncService.DecorationsUpdated>(
            DecorationsSyncService.DecorationsUpdated.class) {
        @Override
        protected void handle(DecorationsSyncService.DecorationsUpdated message) {
            onDecorationsUpdated();
        }
    };
    protected RenderAndShareAdapter shareAdapter;

    /**
     * Refreshes the selector and rebuilds the renderer's shader programs from the same Decorations
     * instance, then requests a program update.
     */
    private void onDecorationsUpdated() {
        scrollingSelectorAdapter.decorationsChanged(this.decorations);
        renderer.createPrograms(this.decorations);
        renderer.requestProgramUpdates();
    }

    /**
     * Runs when the crop render finishes. On success CropHelper handles the saved URI; a failure
     * is only logged. The dismiss is guarded because resultCrop never shows the progress dialog,
     * and dismissing a dialog that was never shown throws.
     */
    private final CallbackAsyncTask.Callback<Uri> cropListener = new CallbackAsyncTask.Callback<Uri>() {

        @Override
        public void onFinish(CallbackAsyncTask<Uri> task, Uri result, Throwable taskException) {
            if (taskException == null) {
                cropHelper.onSaveClicked(result, EditPictureActivityAbstract.this);
            } else {
                Log.e(taskException);
            }
            try {
                dismissDialog(SAVE_CARD_PROGRESS_DIALOG);
            } catch (Exception ex) {
                // Do nothing
            }
        }

    };

    /**
     * Confirms leaving when cardIsDirty reports changes.
     */
    private static final int CONFIRM_EXIT_DIALOG = 0;

    /**
     * The on-screen back button leaves at once for an unchanged card and asks first otherwise;
     * unlike onBackPressed, it does not close an open selector first.
     */
    private final View.OnClickListener onBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (cardIsDirty()) {
                showDialog(CONFIRM_EXIT_DIALOG);
            } else {
                Activities.finishActivity(EditPictureActivityAbstract.this);
            }
        }

    };

    private final View.OnClickListener onToggleShapeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleSourceShape();
        }
    };

    /**
     * Copies every change of the caption field into card.caption and ends the editing look as soon
     * as the text changes.
     */
    private TextWatcher watcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            card.caption = s.toString();
            setEditingCaption(false);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * The decoration group the scrolling selector shows; OFF hides the selector.
     */
    private Mode mode = Mode.OFF;

    /**
     * At most one bounding animation is held: the start animation clears its own reference when it
     * completes and only then creates the stop animation.
     */
    private Animation boundingStartAnimation;
    private Animation boundingStopAnimation;

    /**
     * Built in onCreate from closingGestureListener with double-tap and long-press turned off, and
     * fed every touch that reaches the gesture detector layout.
     */
    private GestureDetector gestureDetector;

    private HListView scrollingSelector;

    private ScrollingSelectorAdapter scrollingSelectorAdapter;
    /**
     * Returned by getFonts for the caption widgets.
     */
    private final Fonts fonts = new Fonts(this);

    /**
     * Each choice first leaves bounding mode and closes the selector and caption editing, then ORs
     * its own bit into card.geometryOperations: index 0 sets 1 and shows the crop arrows, index 1
     * sets 2 and rotates, index 2 sets 4 and mirrors. Example: rotate then mirror leaves the value
     * at 6. Rotate and mirror push the new orientation to the frame provider and let the transform
     * controller adjust to it.
     */
    private final DropDownList.OnItemSelectedListener onRotateCropSelectedListener = new DropDownList.OnItemSelectedListener() {

        @Override
        public void onItemSelected(DropDownList view, int itemIndex) {
            transformController.setBoundingMode(false);
            exitSelectMode();
            setEditingCaption(false);
            if (itemIndex == 0) {
                card.geometryOperations = card.geometryOperations | 1;
                showCropResizeArrowsAnimation();
            } else if (itemIndex == 1) {
                card.geometryOperations = card.geometryOperations | 2;
                card.rotate();
                frameProvider.setOrientation(card.getOrientation());
                transformController.onRotationChanged();
            } else if (itemIndex == 2) {
                card.geometryOperations = card.geometryOperations | 4;
                card.mirror();
                frameProvider.setOrientation(card.getOrientation());
                transformController.onRotationChanged();
            }
        }
    };

    /**
     * Writes the tags back to the card each time the dialog closes, whether or not they changed.
     */
    private final DialogInterface.OnDismissListener onEditTagsDialogDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            card.tags = ((EditTagsDialog) dialog).getTagsString();
        }
    };
    /**
     * Opens a new tags dialog, filled with the card's current tags, on each tap.
     */
    private View.OnClickListener onEditTagsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            EditTagsDialog editTagsDialog = new EditTagsDialog(EditPictureActivityAbstract.this);
            editTagsDialog.setOnDismissListener(onEditTagsDialogDismissListener);
            editTagsDialog.setTags(card.tags);
            editTagsDialog.show();
        }
    };

    /**
     * Scroll positions per group, packed by saveScrollingPosition and restored by setMode.
     */
    private EnumMap<Mode, Long> savedScrollPosition = new EnumMap<Mode, Long>(Mode.class);

    /**
     * Handles taps in the selector; a tap on a group only scrolls an expanded group to the left
     * edge.
     */
    private final OnItemClickListener adapterClickListener = new OnItemClickListener() {
        public void onGroupItemClick(int itemIndex, boolean isExpanded) {
            if (isExpanded) {
                scrollingSelector.scrollItemToLeft(itemIndex);
            }
        }

        @Override
        public void onDecorationItemClick(Mode mode, CardDecoration obj) {

            // Locked items need a full, non-phantom login; without one the login dialog opens and
            // the card stays unchanged.
            if (obj.logInToUnlock && (!auth.isLoggedInNotPhantom())) {
                showLogInAndGetDialog();
            } else {
                // Every case toggles: tapping the id already chosen clears it to 0, and any other
                // id selects it. Example: with card.frame at 5, tapping 5 sets 0 and tapping 7
                // sets 7.
                switch (mode) {
                    case CIRCLES:
                        // Picking a circle hides the crop arrows if they are still on screen.
                        if (cropResizeOverlay.getVisibility() == View.VISIBLE) {
                            cropResizeOverlay.setVisibility(View.GONE);
                            cropResizeOverlay.startAnimation(fadeOutAnimation);
                        }
                        card.circle = card.circle != obj.id ? obj.id : 0;
                        renderer.useCircle(card.circle);
                        // Any running bounding animation is stopped; a new one starts only when a
                        // circle is still selected.
                        stopAnimation();
                        if (card.circle != 0) {
                            startAnimation();
                        }
                        break;
                    case EFFECTS:
                        card.effect= card.effect != obj.id ? obj.id : 0;
                        // The effect id is kept even when its shader is invalid; the user only
                        // gets a warning.
                        if (!renderer.isShaderValid(card.effect)) {
                            Toast.makeText(EditPictureActivityAbstract.this, R.string.loadShaderFailed_toastText, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case GLOWS:
                        card.filter = card.filter != obj.id ? obj.id : 0;
                        break;
                    case FRAMES:
                        card.frame = card.frame != obj.id ? obj.id : 0;
                        break;
                    case BEAUTIFIERS:
                        card.beautifier = card.beautifier != obj.id ? obj.id : 0;
                        break;
                }
                // Every decoration change reaches the renderer and the overlays through this one
                // call.
                onCardParamsChanged();
            }
        }

        // Restarts the decorations sync only when the service is bound and idle and a network is
        // up; with no network a toast says so.
        @Override
        public void onRetryClick() {
            if (decorationsSyncServiceBinder != null && !decorationsSyncServiceBinder.isRunning()) {
                if (mobi.fenririx.common.Utils.isNetworkAvailable(EditPictureActivityAbstract.this)) {
                    Intent decorationsSyncIntent = new Intent(EditPictureActivityAbstract.this, DecorationsSyncService.class);
                    startService(decorationsSyncIntent);
                } else {
                    CustomToast.create(EditPictureActivityAbstract.this, R.string.network_not_available).show();
                }
            }
        }
    };
    /**
     * Bound in onResume and unbound in onPause; the binder is also handed to the selector adapter.
     */
    private ServiceConnection decorationsSyncServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            isBound = true;
            setDecorationsSyncServiceBinder((DecorationsSyncService.Binder) service);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            setDecorationsSyncServiceBinder(null);
        }
    };

    // this flag shows that frame drawn for the first time after activity
    // creation or resuming
    private boolean firstFrameDrawn;

    /**
     * Whether the caption field shows its editing background; toggleTextMode flips it.
     */
    private boolean isEditingCaption;
    /**
     * Hands every touch to the gesture detector, whose return value decides whether the touch is
     * consumed.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        auth = CommonApp.Util.getCommonApp(this).getAuth();

        // Sets activityMode, internalLaunch, the output URI and card before any view reads them.
        extractParams(getIntent(), savedInstanceState);

        setContentView(R.layout.edit_picture_layout);

        // No card could be built from the intent or the saved state, so the launch is logged and
        // the activity finishes before views or the renderer are created.
        if (card == null) {
            handleEmptyCard();
            return;
        }

        cropResizeOverlay = findViewById(R.id.cropResizeOverlay);

        findViewById(R.id.editTags_button).setOnClickListener(onEditTagsClickListener);

        {
            findViewById(R.id.backButton).setOnClickListener(onBackClickListener);
            findViewById(R.id.toggle_shape_button).setOnClickListener(onToggleShapeButtonClickListener);

            GestureDetectorLayout gestureDetectorLayout = (GestureDetectorLayout) findViewById(R.id.gesture_detector);
            gestureDetector = new GestureDetector(this, closingGestureListener);
            gestureDetector.setOnDoubleTapListener(null);
            gestureDetector.setIsLongpressEnabled(false);
            gestureDetectorLayout.setTouchListener(onTouchListener);

            // CropHelper exists only for the crop action, and cropListener relies on it.
            if (activityMode == ActivityMode.CROP) {
                cropHelper = new CropHelper(this, getIntent());
            }

            final View nextButton = findViewById(R.id.action_button);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDoneButtonClick();
                }
            });
        }

        // The layout's GL view serves the first run; after a pause safeGLResume replaces it with a
        // new PreviewGlView.
        glSurfaceView = (GLSurfaceView) findViewById(R.id.preview);

        frameProvider = new PictureRendererFrameProvider(this, card, glSurfaceView);

        // getDecorations fills the decorations field here; the selector adapter, getEffects and
        // the click handlers read that field directly, so this call has to come before them.
        renderer = new PreviewRenderer(this, frameProvider, getDecorations());
        firstFrameDrawn = false;
        renderer.setFrameDrawnListener(this);

        glSurfaceView.setRenderer(renderer);

        // Frames are drawn only on requestRender, so each change to the card has to ask for a
        // render.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        renderer.requestProgramUpdates();

        // The transform controller edits the same card object and frame provider that the renderer
        // draws from.
        transformController = new TransformController(this, card, frameProvider);
        transformController.setOverlay(findViewById(R.id.gestureOverlay));

        {
            // The rotate and crop menu starts at item 0 and reports each choice to
            // onRotateCropSelectedListener.
            DropDownList cropResizeDropdownList = (DropDownList) findViewById(R.id.cropResize_dropDownList);
            cropResizeDropdownList.setDrawableIds(R.array.cropResize_dropdownList);
            cropResizeDropdownList.setCurrentItemIndex(0);
            cropResizeDropdownList.setVisibility(View.VISIBLE);
            cropResizeDropdownList.setButtonDrawableId(R.drawable.edit_crop_turn_ico);
            cropResizeDropdownList.setOnItemSelectedListener(onRotateCropSelectedListener);
        }

        toggleSharpenButton = findViewById(R.id.toggleSharpen_button);
        toggleSharpenButton.setOnClickListener(onSharpenListener);
        // Sharpness is treated as on or off: any nonzero value selects the button and starts
        // sharpenIndex at 1.
        toggleSharpenButton.setSelected(card.sharpness != 0);
        sharpenIndex = card.sharpness != 0 ? 1 : 0;

        toggleWatermarkButton = findViewById(R.id.toggle_watermark_button);
        toggleWatermarkButton.setOnClickListener(onWatermarkListener);

        scrollingSelector = (HListView) findViewById(R.id.filterSelector);
        // The adapter gets the same Decorations instance, so updates from the sync service reach
        // it through onDecorationsUpdated.
        scrollingSelectorAdapter = new ScrollingSelectorAdapter(this, decorations);

        scrollingSelectorAdapter.setOnItemClickListener(adapterClickListener);
        scrollingSelectorAdapter.setLoggedIn(auth.isLoggedInNotPhantom());
        scrollingSelector.setAdapter(scrollingSelectorAdapter);
        scrollingSelector.setOnScrollListener(scrollingSelectorAdapter);

        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        // Runs before the first onCardParamsChanged at the end of onCreate, which loads a
        // watermark image.
        CardsUtils.loadWatermarkIds(this);

        // Initializing mode buttons
        modesButtons.put(findViewById(R.id.selectCircles_button), Mode.CIRCLES);
        // Maps each group button to its mode; the same map drives click dispatch and the selected
        // state in setMode.
        modesButtons.put(findViewById(R.id.selectFrame_button), Mode.FRAMES);
        modesButtons.put(findViewById(R.id.selectEffect_button), Mode.EFFECTS);
        modesButtons.put(findViewById(R.id.selectGlory_button), Mode.GLOWS);
        modesButtons.put(findViewById(R.id.selectBeautifiers_button), Mode.BEAUTIFIERS);
        for (View btn : modesButtons.keySet()) {
            btn.setOnClickListener(onSelectButtonClickListener);
        }

        showOriginalButton = findViewById(R.id.showOriginal_button);
        // The original shows only while the button is held: DOWN sets showOriginal, UP clears it,
        // and each re-applies the card. Other actions are consumed as well.
        showOriginalButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                int eventAction = event.getAction();
                if (eventAction == MotionEvent.ACTION_DOWN || eventAction == MotionEvent.ACTION_UP) {
                    showOriginal = (eventAction == MotionEvent.ACTION_DOWN);
                    v.setPressed(showOriginal);
                    onCardParamsChanged();
                }
                return true;
            }
        });

        toggleTextButton = findViewById(R.id.toggleTextMode_button);
        toggleTextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                toggleTextMode();
            }
        });

        frameView = findViewById(R.id.frameView);
        glowView = (ImageView) findViewById(R.id.glowView);
        watermarkView = (ImageView) findViewById(R.id.watermarkView);
        cropResizeOverlay = findViewById(R.id.cropResizeOverlay);

        glSurfaceView = (GLSurfaceView) findViewById(R.id.preview);

        // Loads the effect list from the same decorations. The first onCardParamsChanged then
        // pushes the restored card into the renderer and overlays, and the corruption check may
        // start a restore sync.
        renderer.getEffects(this.decorations);

        onCardParamsChanged();
        runCorruptionCheck(getDecorations());
    }

    /**
     * Cycles card.watermark through 1 to the size of the watermark list and wraps past the end.
     * Example with three watermarks: 3 becomes 4, which is over 3, so it wraps to 1. A card at 0
     * moves to 1. The new image crossfades in.
     */
    public void toggleWatermark() {
        card.watermark += 1;
        if (card.watermark > CardsUtils.watermarks.size()) {
            card.watermark = 1;
        }
        setWatermarkImage(card.watermark, true);
    }

    /**
     * onCardParamsChanged writes this value and cardWatermarkPos back into the card each time it
     * runs.
     */
    public int cardWatermark() {
        return CardsUtils.cardWatermark(card, decorations);
    }

    public int cardWatermarkPos() {
        return CardsUtils.cardWatermarkPos(card, decorations);
    }

    /**
     * Runs the bounding highlight from 0 to 1; its callback then chains a run back to 0.
     */
    private void startAnimation() {
        boundingStartAnimation = new Animation(onBoundingStartAnimationListener);
        boundingStartAnimation.start(0f, 1f, 5f);
    }

    /**
     * Each step passes the animated value as the fourth bounding argument and redraws; on
     * completion the value settles at 0.
     */
    private final Animation.Callback onBoundingStopAnimationListener = new Animation.Callback() {
        public void onAnimationComplete() {
            frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, 0);
            glSurfaceView.requestRender();
        }

        public void onAnimatedPropertyChanged(float animatedPropertyValue) {
            frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, animatedPropertyValue);
            glSurfaceView.requestRender();
        }
    };
    /**
     * On completion the value settles at 1, this animation clears its own reference, and the stop
     * animation starts, so stopAnimation can reach whichever half is running.
     */
    private final Animation.Callback onBoundingStartAnimationListener = new Animation.Callback() {
        public void onAnimationComplete() {
            frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, 1f);
            glSurfaceView.requestRender();
            boundingStartAnimation = null;

            boundingStopAnimation = new Animation(onBoundingStopAnimationListener);
            boundingStopAnimation.start(1f, 0f, 5f);
        }

        public void onAnimatedPropertyChanged(float animatedPropertyValue) {
            frameProvider.setBounding(card.boundingRadius, card.boundingX, card.boundingY, animatedPropertyValue);
            glSurfaceView.requestRender();
        }
    };

    /**
     * Only one of the two references is non-null at a time, because the start callback clears its
     * own before it creates the stop animation.
     */
    private void stopAnimation() {
        if (boundingStartAnimation != null) {
            boundingStartAnimation.stop();
            boundingStartAnimation = null;
        } else if (boundingStopAnimation != null) {
            boundingStopAnimation.stop();
            boundingStopAnimation = null;
        }
    }

    /**
     * Builds the card's source frame at FRAME_SIZE on the calling thread and applies the card's
     * effect, beautifier, sharpness, circle, bounding and orientation to it, all between
     * enableCapturing and stopCapturing. sourceType 0 uses the builder with borders; any other
     * value uses the plain one.
     */
    private void captureOnUIThread() {
        PreviewRenderer.enableCapturing();
        BgrBitmap input;
        try {
            if (card.sourceType == 0) {
                input = CardsUtils.createRendererFrameWithBorders(EditPictureActivityAbstract.this, card, PictureRendererFrameProvider.FRAME_SIZE);
            } else {
                input = CardsUtils.createRendererFrame(EditPictureActivityAbstract.this, card, PictureRendererFrameProvider.FRAME_SIZE);
            }
        } catch (IOException e) {
            // If the source cannot be read, capturing is stopped and this returns.
            Log.e(e);
            PreviewRenderer.stopCapturing();
            return;
        }
        CardsUtils.applyEffect(input, PictureRendererFrameProvider.FRAME_SIZE, PictureRendererFrameProvider.FRAME_SIZE,
                card.effect,
                card.beautifier,
                card.sharpness,
                card.circle,
                card.boundingRadius, card.boundingX, card.boundingY,
                card.getOrientation(),
                this.decorations,
                EditPictureActivityAbstract.this);

        PreviewRenderer.stopCapturing();
    }

    /**
     * Asks the GL view to draw, then polls every 50 ms on the calling thread until the renderer
     * sets PreviewRenderer.frameBitmap. An interrupt during the sleep is ignored and polling goes
     * on.
     */
    private void captureScreen() {
        PreviewRenderer.enableCapturing();

        glSurfaceView.requestRender();
        // waits until the renderer has captured a frame
        while (PreviewRenderer.frameBitmap == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {

            }
        }
        // Replaces the captured bitmap with a FRAME_SIZE by FRAME_SIZE copy before capturing
        // stops.
        PreviewRenderer.frameBitmap = Bitmap.createScaledBitmap(PreviewRenderer.frameBitmap, PictureRendererFrameProvider.FRAME_SIZE, PictureRendererFrameProvider.FRAME_SIZE, true);

        PreviewRenderer.stopCapturing();

    }

    /**
     * Dispatches on getCaptureMethod; any other value captures nothing.
     */
    private void captureImage() {
        switch (getCaptureMethod()) {
            case CAPTURE_UI:
                captureOnUIThread();
                break;
            case CAPTURE_SCREEN:
                captureScreen();
                break;
        }
    }

    /**
     * Listed devices get the screen capture; every other device, on any SDK level, gets the
     * UI-thread capture.
     */
    private int getCaptureMethod() {
        int result;
        if (needsGalaxyYHack()) {
            result = CAPTURE_SCREEN;
        } else {
            if (Build.VERSION.SDK_INT < 11) {
                result = CAPTURE_UI;
            } else {
                result = CAPTURE_UI;
            }
        }
        return result;
    }

    /**
     * Inflates the caption field once, when it is first needed. The caption text is set before the
     * watcher is attached, so filling the field doesn't run the watcher or reset the editing
     * state.
     */
    private void checkStubInflated() {
        if (captionEditText == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.edittextstub);
            captionEditText = (CaptionEditText) stub.inflate();
            captionEditText.setText(card.caption);
            captionEditText.addTextChangedListener(watcher);
        }
    }

    /**
     * Maps card.watermarkPos to a corner: 1 is top-left, 2 top-right and 4 bottom-left; any other
     * value, including 0 and 3, gives bottom-right.
     */
    private void setWatermarkPos(int watermarkPos) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) watermarkView.getLayoutParams();
        switch (watermarkPos) {
            case 1:
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case 2:
                layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case 4:
                layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            default:
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }
        watermarkView.setLayoutParams(layoutParams);
    }

    /**
     * The field is inflated only when editing starts or the field already exists, so ending
     * editing on a card with no caption creates nothing. Editing sets a background drawable, and
     * ending it removes the background.
     */
    public void setEditingCaption(boolean isEditingCaption) {
        this.isEditingCaption = isEditingCaption;
        if (isEditingCaption || (captionEditText != null)) {
            checkStubInflated();
            if (isEditingCaption) {
                Drawable background = getResources().getDrawable(R.drawable.edit_card_edittext_background);
                captionEditText.setBackgroundDrawable(background);
            } else {
                captionEditText.setBackgroundDrawable(null);
            }
        }
    }

    /**
     * Crossfades from the current watermark to the new bitmap over 100 ms, using the old
     * drawable's intrinsic size, the new bitmap's size and card.watermarkPos; with no current
     * image, the new one is set directly.
     */
    private void setWatermarkWithTransition(ImageView watermarkView, Bitmap result) {
        BitmapDrawable[] drawables = new BitmapDrawable[]{
                (BitmapDrawable) currentWatermarkDrawable(),
                new BitmapDrawable(getResources(), result),
        };
        if (drawables[0] != null) {
            TransitionDrawable transition = new TransitionDrawable(drawables,
                    drawables[0].getIntrinsicWidth(), drawables[0].getIntrinsicHeight(), result.getWidth(), result.getHeight(), card.watermarkPos);
            transition.setCrossFadeEnabled(true);
            watermarkView.setImageDrawable(transition);
            transition.startTransition(100);
        } else {
            watermarkView.setImageDrawable(drawables[1]);
        }
    }

    /**
     * If a transition is still on the view, its second layer, the image it fades to, counts as
     * current, so quick repeated toggles start from the latest watermark.
     */
    private Drawable currentWatermarkDrawable() {
        final Drawable oldDrawable = watermarkView.getDrawable();
        return oldDrawable instanceof TransitionDrawable ? ((TransitionDrawable) oldDrawable).getDrawable(1) : oldDrawable;
    }

    /**
     * Applies the card to the screen. With showOriginal set, the renderer gets 0 for effect,
     * beautifier, circle and sharpness, and the frame and glow overlays are hidden, while caption
     * and watermark stay as they are. Otherwise every card field goes to the renderer and the
     * overlays, and the watermark is recomputed.
     */
    public void onCardParamsChanged() {
        if (showOriginal) {
            renderer.useBeautifier(0);
            renderer.useEffect(0);
            renderer.useCircle(0);
            renderer.useSharpness(0);

            glSurfaceView.requestRender();
            frameView.setVisibility(View.INVISIBLE);
            glowView.setVisibility(View.INVISIBLE);
        } else {
            Resources resources = getResources();
            int pictureSize = resources.getDimensionPixelSize(R.dimen.pictureSize);

            //clearing the glow image
            glowView.setImageDrawable(null);

            // A filter id of 0 hides the glow; an unknown id falls back to the entry for id 0
            // through getItemByDecorationIdOrDefault.
            if (card.filter == 0) {
                glowView.setVisibility(View.GONE);
            } else {
                glowView.setVisibility(View.VISIBLE);

                Filter filter = getItemByDecorationIdOrDefault(decorations.getFilters(), card.filter);
                glowView.setImageBitmap(filter.getImage(this, pictureSize, pictureSize));
            }

            renderer.useEffect(card.effect);
            renderer.useBeautifier(card.beautifier);
            renderer.useCircle(card.circle);
            renderer.useSharpness(card.sharpness);

            glSurfaceView.requestRender();

            // frame stays null when no frame is chosen, and the caption then takes its text style
            // from Decorations.FRAMES[0].
            Frame frame = null;

            frameView.setBackgroundDrawable(null);

            if (card.frame != 0) {
                frameView.setVisibility(View.VISIBLE);
                frame = getItemByDecorationIdOrDefault(decorations.getFrames(), card.frame);
                // Compound frames combine a top image and a bottom image in a FrameDrawable; plain
                // frames use a single bitmap.
                if (frame.isCompound()) {
                    FrameDrawable frameDrawable = new FrameDrawable(frame.getImage(this, pictureSize, pictureSize), frame.getBottomImage(this, pictureSize, pictureSize));
                    frameView.setBackgroundDrawable(frameDrawable);
                } else {
                    frameView.setBackgroundDrawable(new BitmapDrawable(frame.getImage(this, pictureSize, pictureSize)));
                }
            } else {
                frameView.setVisibility(View.GONE);
            }

            if (card.withCaption) {
                checkStubInflated();
                captionEditText.setVisibility(View.VISIBLE);
                captionEditText.setTextStyleFromFrame(frame == null ? Decorations.FRAMES[0] : frame);
            } else {
                if (captionEditText != null) {
                    captionEditText.setVisibility(View.GONE);
                }
            }


            // The show-original button appears only when a decoration or sharpness is set;
            // caption, watermark and geometry don't count.
            boolean showShowOriginal = card.filter != 0 || card.effect != 0 || card.beautifier != 0 || card.circle != 0 || card.sharpness != 0 || card.frame != 0;
            showOriginalButton.setVisibility(showShowOriginal ? View.VISIBLE : View.INVISIBLE);

            toggleTextButton.setSelected(card.withCaption);

            // Highlights the current choice in every group, not only the one on screen.
            scrollingSelectorAdapter.setCurrentItem(Mode.CIRCLES, card.circle);
            scrollingSelectorAdapter.setCurrentItem(Mode.EFFECTS, card.effect);
            scrollingSelectorAdapter.setCurrentItem(Mode.GLOWS, card.filter);
            scrollingSelectorAdapter.setCurrentItem(Mode.FRAMES, card.frame);
            scrollingSelectorAdapter.setCurrentItem(Mode.BEAUTIFIERS, card.beautifier);

            // Position and watermark are recomputed from the card and written back, then the image
            // is set without animation; setWatermarkImage skips the reload when the index is
            // unchanged and nonzero.
            card.watermarkPos = cardWatermarkPos();
            setWatermarkPos(card.watermarkPos);
            card.watermark = cardWatermark();
            setWatermarkImage(card.watermark, false);
        }
    }

    /**
     * Looks up the id and falls back to the entry stored under 0; it returns null only when
     * neither key exists.
     */
    private static <T extends CardDecoration> T getItemByDecorationIdOrDefault(Map<Integer, T> items, int decorationId) {
        T item = items.get(decorationId);
        if (item == null) {
            item = items.get(0);
        }
        return item;
    }

    /**
     * Flips caption display and editing together and closes any open selector, then re-applies the
     * card so the field shows or hides.
     */
    private void toggleTextMode() {
        card.withCaption = !card.withCaption;
        exitSelectMode();
        setEditingCaption(!isEditingCaption);
        onCardParamsChanged();
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it shows or hides the selector, switches
     * the adapter, ends caption editing, selects only the matching group button, and turns
     * bounding mode on only for CIRCLES.
     */
    public void setMode(Mode newMode) {
        if (this.mode != newMode) {
            this.mode = newMode;

            scrollingSelector.setVisibility((newMode == Mode.OFF) ? View.GONE : View.VISIBLE);
            scrollingSelectorAdapter.switchTo(newMode);

            setEditingCaption(false);

            for (View btn : modesButtons.keySet()) {
                btn.setSelected(modesButtons.get(btn) == newMode);
            }

            transformController.setBoundingMode(newMode == Mode.CIRCLES);

            // Restores the scroll saved for the new group, or scrolls to the start if none was
            // saved.
            if (mode != Mode.OFF) {
                Long savedPosition = savedScrollPosition.get(newMode);
                if (savedPosition != null) {
                    scrollingSelector.setScrollTo(savedPosition);
                } else {
                    scrollingSelector.setScrollTo(0L);
                }
            }
        }
    }

    /**
     * Accepting a selection captures the current image with getCaptureMethod's strategy before the
     * adapter is switched off.
     */
    public void exitSelectMode(boolean selectionAccepted) {
        if (selectionAccepted) {
            captureImage();
            scrollingSelectorAdapter.switchTo(Mode.OFF);
        }
        setMode(Mode.OFF);
    }

    public void exitSelectMode() {
        setMode(Mode.OFF);
    }

    /**
     * May be null after a disconnect; the adapter receives the same value.
     */
    public void setDecorationsSyncServiceBinder(DecorationsSyncService.Binder decorationsSyncServiceBinder) {
        this.decorationsSyncServiceBinder = decorationsSyncServiceBinder;
        scrollingSelectorAdapter.setDecorationsSyncServiceBinder(decorationsSyncServiceBinder);
    }

    /**
     * A purchase can change which items are locked, so the adapter recomputes them; the result
     * code is not checked.
     */
    public void onPurchaseResult(int resultCode, Intent intent) {
        scrollingSelectorAdapter.updateLocked();
    }

    // packs the first visible position (high 32 bits) and its left offset (low 32 bits)
    private void saveScrollingPosition() {
        // The mask keeps a negative offset from filling the high half with sign bits. Example:
        // position 3 with a left offset of -20 gives 0x00000003FFFFFFEC. A list with no children
        // records an offset of 0.
        long savedPosition = (((long) scrollingSelector.getFirstVisiblePosition()) << 32) | (0xFFFFFFFFL & (scrollingSelector.getChildAt(0) == null ? 0
                : scrollingSelector.getChildAt(0).getLeft()));
        // Stored under the mode being left, so setMode can restore it when that group opens again.
        savedScrollPosition.put(mode, savedPosition);
    }

    private void setWatermarkImage(int watermark, boolean animate) {
        // card.watermark counts from 1, so 1 maps to list index 0, while 0 stays 0; the view's tag
        // holds the last index loaded.
        watermark = watermark > 0 ? watermark - 1 : watermark;
        final int prevWatermark = watermarkView.getTag() != null ? (Integer) watermarkView.getTag() : 0;
        // Reloads when the index changed or is 0; on first use the tag is null and counts as 0, so
        // the first call always loads.
        if (prevWatermark != watermark || prevWatermark == 0) {
            Integer id = CardsUtils.watermarks.get(watermark);
            watermarkView.setTag(watermark);
            // inScaled false keeps the resource at its stored pixel size; the matrix then scales
            // it by Ui.toPixels(this, 320) / 640. Example: if that call returns 480, a
            // 640-pixel-wide image comes out 480 wide. The decoded bitmap is recycled only when
            // createBitmap returned a new one.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inScaled = false;
            o.inDensity = getResources().getDisplayMetrics().densityDpi;
            Bitmap bm = BitmapFactory.decodeResource(getResources(), id, o);
            Matrix m = new Matrix();
            final float scale = Ui.toPixels(this, 320.0F) / 640.0F;
            m.setScale(scale, scale);
            Bitmap result = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            if (result != bm) {
                bm.recycle();
            }
            if (animate) {
                setWatermarkWithTransition(watermarkView, result);
            } else {
                watermarkView.setImageBitmap(result);
            }

        }
    }

    /**
     * Holds card.sharpness as 0 or 1 for the toggle button.
     */
    private int sharpenIndex = 0;
    private final View.OnClickListener onSharpenListener = new View.OnClickListener() {
        public void onClick(View v) {
            // abs(i - 1) flips 0 to 1 and 1 to 0.
            sharpenIndex = Math.abs(sharpenIndex - 1);
            toggleSharpenButton.setSelected(sharpenIndex != 0);
            card.sharpness = sharpenIndex;
            transformController.setBoundingMode(false);
            exitSelectMode();
            setEditingCaption(false);
            onCardParamsChanged();
            renderer.useSharpness(sharpenIndex);
            glSurfaceView.requestRender();
        }
    };

    /**
     * Reads the EXIF orientation from a file path: content URIs are resolved by
     * BitmapInput.convertMediaUriToPath, file URIs use their path, and anything else uses its
     * string form. 0 leaves the card unchanged, 6 and 8 are swapped, and any other value is copied
     * as is.
     */
    private void updateOrientation() {
        String path;
        String scheme = card.source.getScheme();
        if ("content".equalsIgnoreCase(scheme)) {
            path = BitmapInput.convertMediaUriToPath(this, card.source);
        } else if ("file".equalsIgnoreCase(scheme)) {
            path = card.source.getPath();
        } else {
            path = card.source.toString();
        }
        int orientation = Exif.helper().orientation(path);
        switch (orientation) {
            case 0:
                break;
            case 6:
                card.setOrientation(8);
                break;
            case 8:
                card.setOrientation(6);
                break;
            default:
                card.setOrientation(orientation);
        }
    }

    /**
     * Only decorations with a version above 0 are checked, and the result goes to
     * corruptionCallback.
     */
    public void runCorruptionCheck(Decorations decorations) {
            if (decorations.getVersion(this) > 0) {
                new CorruptionCheckTask(decorations).execute(corruptionCallback);
            }
    }

    /**
     * A positive result starts the sync service in restore mode. Results 1 to 3 also show an
     * alert, posted to the UI thread and skipped if the activity is finishing; results of 4 and up
     * restore without an alert. Null or 0 does nothing.
     */
    private CallbackAsyncTask.Callback<Integer> corruptionCallback = new CallbackAsyncTask.Callback<Integer>() {
        @Override
        public void onFinish(CallbackAsyncTask<Integer> task, Integer result, Throwable throwable) {
            if (result != null && result > 0) {
                Intent decorationsSyncIntent = new Intent(EditPictureActivityAbstract.this, DecorationsSyncService.class);
                decorationsSyncIntent.putExtra("MODE", "restore");
                startService(decorationsSyncIntent);
                if (result < 4) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                AlertDialog dialog = new AlertDialog(EditPictureActivityAbstract.this);
                                dialog.setMessage(R.string.corrupted_effects);
                                dialog.setNegativeButton(R.string.dialog_okButton, null);
                                dialog.show();
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Logs each intent extra as a string together with the action, then finishes; onCreate returns
     * right after.
     */
    private void handleEmptyCard() {
        Bundle extras = getIntent().getExtras();
        Map<String, String> params = new HashMap<String, String>();
        if (extras != null) {
            Set<String> extrasSet = extras.keySet();
            for (String key : extrasSet) {
                params.put(key, extras.getString(key));
            }
        }
        params.put("Action", getIntent().getAction());
        FlurryAgent.logEvent("Unhandler card", params);
        finish();
    }

    /**
     * Picks the mode from the action, then looks for the card in order: saved state,
     * EXTRA_CARD_DATA, then, for send, view and crop actions, an image URI (EXTRA_STREAM for send,
     * the data URI otherwise). A content URI builds the card through CardsUtils, and a file URI
     * only when the file exists; any other scheme leaves card null.
     */
    private void extractParams(Intent intent, Bundle savedInstanceState) {
        String action = intent.getAction();
        boolean fromExternalApp = Intent.ACTION_SEND.equals(action);
        boolean fromExternalApp2 = Intent.ACTION_VIEW.equals(action);
        boolean cropTool = "com.android.camera.action.CROP".equals(action);

        if (ACTION_RENDER_AND_SAVE.equals(action)) {
            activityMode = ActivityMode.RENDER_AND_SAVE;
            resultOutputUri = intent.getParcelableExtra(EXTRA_OUTPUT_URI);
        } else if (ACTION_SEND_TO_GAME_FEED.equals(action)) {
            activityMode = ActivityMode.SEND_TO_GAME_FEED;
        } else if (fromExternalApp || fromExternalApp2) {
            activityMode = ActivityMode.SHARE;
        } else if (cropTool) {
            FlurryAgent.logEvent("CropTool");
            activityMode = ActivityMode.CROP;
        } else {
            activityMode = ActivityMode.DEFAULT;
        }

        internalLaunch = intent.getBooleanExtra(EXTRA_INTERNAL_LAUNCH, false);

        if (savedInstanceState != null) {
            card = (CardData) savedInstanceState.getSerializable(SAVE_CARD_DATA);
        } else if (intent.hasExtra(EXTRA_CARD_DATA)) {
            card = (CardData) intent.getSerializableExtra(EXTRA_CARD_DATA);
        } else if (fromExternalApp || fromExternalApp2 || cropTool) {
            Uri imageUri = null;
            if (fromExternalApp) {
                imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            } else {
                imageUri = intent.getData();
            }
            if (imageUri != null) {
                if ("content".equals(imageUri.getScheme())) {
                    card = CardsUtils.createCardFromUri(this, imageUri);
                } else if ("file".equals(imageUri.getScheme())) {
                    File file = new File(imageUri.getPath());
                    if (file.exists()) {
                        card = new CardData();
                        card.source = imageUri;
                    }
                }
            }
        }

        // Origin comes from EXTRA_ORIGIN when present. External launches default to 8, and
        // internal launches without it only trip a debug assertion.
        if (card != null) {
            if (intent.hasExtra(EXTRA_ORIGIN)) {
                card.origin = (Integer) intent.getSerializableExtra(EXTRA_ORIGIN);
            } else {
                if (fromExternalApp || fromExternalApp2 || cropTool) {
                    card.origin = 8;
                } else {
                    AssertDebug.fail("Specify card origin when starting edit picture activity");
                }
            }

            // Orientation is read from the file only on a fresh start; a restored card already
            // carries it.
            if (savedInstanceState == null) {
                updateOrientation();
            }
        }
    }

    /**
     * safeGLResume has to come first, because after a pause glSurfaceView is null until it
     * rebuilds the view and renderer. The card's effects are sent again because onPause set them
     * to 0, and the sync service stays bound until onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();

        safeGLResume();

        glSurfaceView.onResume();

        renderer.useEffect(card.effect);
        renderer.useBeautifier(card.beautifier);
        renderer.useCircle(card.circle);
        renderer.useSharpness(card.sharpness);
        glSurfaceView.requestRender();
        Intent intent = new Intent(this, DecorationsSyncService.class);
        isBound = bindService(intent, decorationsSyncServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Rebuilds the GL view at index 0 of the content layout, so it draws beneath the overlays, and
     * creates a new renderer on the existing frame provider; firstFrameDrawn is reset so the next
     * first frame triggers onFrameDrawn again.
     */
    private void safeGLResume() {
        if (glSurfaceView == null) {
            FrameLayout content = (FrameLayout) findViewById(R.id.content);
            glSurfaceView = new PreviewGlView(this);
            content.addView(glSurfaceView, 0);
            frameProvider.setGLView(glSurfaceView);
            renderer = new PreviewRenderer(this, frameProvider, getDecorations());
            firstFrameDrawn = false;
            renderer.setFrameDrawnListener(this);
            glSurfaceView.setRenderer(renderer);
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    /**
     * Unbinds the service, then pauses the GL view, unloads the renderer's programs, zeroes its
     * effect state and removes the view; onResume rebuilds it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // isBound is set when bindService succeeds in onResume, so unbinding is skipped only if
        // the binding was never made.
        if (isBound) {
            unbindService(decorationsSyncServiceConnection);
            isBound = false;
        }
        if (glSurfaceView != null) {
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            glSurfaceView.onPause();
            renderer.unloadPrograms();
            renderer.useBeautifier(0);
            renderer.useEffect(0);
            renderer.useCircle(0);
            renderer.useSharpness(0);
            safeGLPause();
        }
    }

    /**
     * Removing the view and nulling the field is what makes safeGLResume rebuild it.
     */
    private void safeGLPause() {
        FrameLayout content = (FrameLayout) findViewById(R.id.content);
        content.removeView(glSurfaceView);
        glSurfaceView = null;
    }

    /**
     * Builds the exit confirmation, the save progress and the login dialogs; other ids, including
     * SHARE_DIALOG, go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == CONFIRM_EXIT_DIALOG) {
            AlertDialog alertDialog = new AlertDialog(this);
            alertDialog.setMessage(R.string.editCard_confirmExit_dialog_message);
            alertDialog.setPositiveButton(R.string.dialog_exitButton, onConfirmExitDialogConfirmPressedListener);
            alertDialog.setNegativeButton(R.string.dialog_cancelButton, onExitDialogCancelPressedListener);
            dialog = alertDialog;
        } else if (id == SAVE_CARD_PROGRESS_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(R.string.editCard_saveCard_dialog_message);
            dialog = progressDialog;
        } else if (id == LOG_IN_AND_GET_DIALOG) {
            dialog = new LogInAndGetDialog(this);
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Back first closes an open selector, and after that asks for confirmation only when
     * cardIsDirty reports changes.
     */
    @Override
    public void onBackPressed() {
        if (getMode() != Mode.OFF) {
            exitSelectMode();
        } else {
            if (cardIsDirty()) {
                showDialog(CONFIRM_EXIT_DIALOG);
            } else {
                super.onBackPressed();
            }
        }
    }

    private View toggleWatermarkButton;

    /**
     * Each tap moves to the next watermark through toggleWatermark.
     */
    private final View.OnClickListener onWatermarkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleWatermark();
        }
    };

    /**
     * Stops capturing whenever the activity leaves the screen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        PreviewRenderer.disableCapturing();
    }

    /**
     * Reports a start event only for launches through the platform send action.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("Start type", "Editor");
            FlurryAgent.logEvent("Start", params);
        }
    }

    /**
     * Counts the picture, then, unless it was only saved to the gallery, posts the card to
     * PostCardService with a new request id. onShareFinish gets that id only in DEFAULT and
     * SEND_TO_GAME_FEED modes. For internal launches at most one prompt opens, and rate takes
     * priority over plus.
     */
    @Override
    public void proceedShare(boolean justSavedToGallery, boolean justShare) {
        onPictureSavedOrQueuedForSend();

        String requestId = UUID.randomUUID().toString();

        if (!justSavedToGallery) {
            PostCardParams postCardParams = new PostCardParams(justShare, true, true);

            Intent postCardIntent = new Intent(this, PostCardService.class);
            postCardIntent.putExtra("action", 0);
            postCardIntent.putExtra("card", card);
            postCardIntent.putExtra("params", postCardParams);
            postCardIntent.putExtra("request_id", requestId);

            startService(postCardIntent);
        }

        if (activityMode == ActivityMode.DEFAULT || activityMode== ActivityMode.SEND_TO_GAME_FEED) {
            onShareFinish(justSavedToGallery, requestId);
        }

        // see if the rate or plus dialog should be shown
        if (internalLaunch) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            int picCount = pref.getInt(PICTURES_COUNT_KEY, 0);
            boolean rateShown = pref.getBoolean(KEY_IS_RATE_SHOWN, false);
            boolean plusShown = pref.getBoolean(KEY_IS_PLUS_SHOWN, false);
            int onShowRate = pref.getInt(KEY_IMAGES_TO_SHOW_RATE, 3);
            int onShowPlus = pref.getInt(KEY_IMAGES_TO_SHOW_PLUS, 5);

            // Example with the defaults: at a count of 3 with no rate flag set and a network up,
            // the rate prompt opens; once rate is marked shown, a count of 5 opens the plus
            // prompt.
            if (picCount >= onShowRate && !rateShown && Utils.isNetworkAvailable(this)) {
                Intent rateDialogIntent = new Intent(this, RateDialogActivity.class);
                startActivity(rateDialogIntent);
            } else if (picCount >= onShowPlus && !plusShown && Utils.isNetworkAvailable(this)) {
                Intent plusDialogIntent = new Intent(this, PlusDialogActivity.class);
                startActivity(plusDialogIntent);
            }
        }
        finishOriginal();
    }

    /**
     * Saves with no output URI; outside RENDER_AND_SAVE mode the callback hands the resulting URI
     * to shareAdapter.
     */
    @Override
    public void renderAndSave() {
        renderAndSave(card, null);
    }

    public ArrayList<Long> touchedGroups = new ArrayList<Long>();

    /**
     * Stores the whole card, so extractParams restores it before looking at any intent source.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVE_CARD_DATA, card);
    }

    /**
     * Request code 11 reports a purchase; every result is then also passed to the Facebook
     * session, if there is one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 11) {
            onPurchaseResult(resultCode, intent);
        }

        Session session = FacebookUtils.getSession(getApplicationContext());
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, intent);
        }
    }

    /**
     * Acts only on the first frame after creation or the last GL rebuild. On the UI thread it
     * clears the frame view's image, fades it out over 150 ms, and shows the crop arrows 800 ms
     * later.
     */
    @Override
    public void onFrameDrawn() {
        if (!firstFrameDrawn) {
            firstFrameDrawn = true;
        } else {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                ImageView frameView = (ImageView) findViewById(R.id.frameView);
                frameView.setImageDrawable(null);
                android.view.animation.Animation picHideAnimation = AnimationUtils.loadAnimation(EditPictureActivityAbstract.this, android.R.anim.fade_out);
                picHideAnimation.setDuration(150);
                frameView.startAnimation(picHideAnimation);
                new android.os.Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showCropResizeArrowsAnimation();
                    }
                }, 800);
            }
        });
    }

    private android.view.animation.Animation fadeOutAnimation;

    /**
     * Fades the crop arrows in, then after 1500 ms fades them out over 800 ms if they are still
     * visible; a circle pick may already have hidden them.
     */
    private void showCropResizeArrowsAnimation() {
        cropResizeOverlay.setVisibility(View.VISIBLE);

        final android.view.animation.Animation cropResizeAnimation = AnimationUtils.loadAnimation(EditPictureActivityAbstract.this, R.anim.fade_in);
        cropResizeOverlay.startAnimation(cropResizeAnimation);
        android.os.Handler fadeOutCropResizeOverlayHandler = new android.os.Handler();
        fadeOutCropResizeOverlayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cropResizeOverlay.getVisibility() == View.VISIBLE) {
                    android.view.animation.Animation fadeOutAnimation = AnimationUtils.loadAnimation(EditPictureActivityAbstract.this, android.R.anim.fade_out);
                    fadeOutAnimation.setDuration(800);
                    cropResizeOverlay.startAnimation(fadeOutAnimation);
                    cropResizeOverlay.setVisibility(View.GONE);
                }
            }

        }, 1500);
    }

    /**
     * Saves the scroll of the group being left, then opens the tapped group, or closes it when it
     * is already open.
     */
    private View.OnClickListener onSelectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveScrollingPosition();
            Mode mode = modesButtons.get(view);
            setMode(getMode() == mode ? Mode.OFF : mode);
        }
    };

    private final Map<View, Mode> modesButtons = new HashMap<View, Mode>(5);
    /**
     * Guards the picture count, so one editor instance adds at most one.
     */
    private boolean cntIncreaced;

    private void onPictureSavedOrQueuedForSend() {
        if (!cntIncreaced) {
            cntIncreaced = true;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            int picCount = pref.getInt(PICTURES_COUNT_KEY, 0);
            pref.edit().putInt(PICTURES_COUNT_KEY, picCount + 1).apply();
        }
    }

    private Decorations decorations;

    /**
     * Created once, on first call, from the app database, and shared by the renderer, the selector
     * and the render tasks.
     */
    private Decorations getDecorations() {
        if (this.decorations != null) {
            return this.decorations;
        }

        CommonApp commonApp = CommonApp.Util.getCommonApp(this);

        this.decorations = new Decorations(commonApp.getDb());
        return this.decorations;
    }

    /**
     * Renders the card to the output URI in the background, and cropListener completes the crop;
     * no progress dialog is shown on this path.
     */
    private void resultCrop(CardData card, Uri outputUri) {
        final RenderAndSaveCardTask renderAndSaveCardTask = new RenderAndSaveCardTask(this, decorations, card, outputUri);
        renderAndSaveCardTask.execute(cropListener);
    }

    /**
     * Only logs that the exit was cancelled.
     */
    private final DialogInterface.OnClickListener onExitDialogCancelPressedListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("result", "Cancel");
            FlurryAgent.logEvent("Edit-Back", params);
        }
    };

    /**
     * Leaves the editor, then logs the exit.
     */
    private final DialogInterface.OnClickListener onConfirmExitDialogConfirmPressedListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Activities.finishActivity(EditPictureActivityAbstract.this);

            Map<String, String> params = new HashMap<String, String>();
            params.put("result", "Exit");
            FlurryAgent.logEvent("Edit-Back", params);
        }
    };

    /**
     * A card counts as changed when any decoration id is set, the caption isn't empty, or bit 2 of
     * geometryOperations, set by rotate, is on; sharpness, tags, watermark, crop and mirror are
     * not taken into account.
     */
    private boolean cardIsDirty() {
        return card.effect != 0
                || card.filter != 0
                || card.frame != 0
                || card.beautifier != 0
                || card.circle != 0
                || Utils.isNotEmpty(card.caption)
                || (card.geometryOperations & 2) == 2;
    }

    public void showLogInAndGetDialog() {
        showDialog(LOG_IN_AND_GET_DIALOG);
    }

    /**
     * Switches sourceType 0 to 1 and any other value to 0, and clears the matrix so the frame
     * provider reloads without the old transform; then it resets the transform controller.
     */
    private void toggleSourceShape() {
        if (card.sourceType == 0) {
            card.sourceType = 1;
        } else {
            card.sourceType = 0;
        }
        card.matrix = null;

        frameProvider.load(this, card);

        transformController.resetAlgebra();
    }

    @Override
    public Fonts getFonts() {
        return fonts;
    }

    protected abstract void onShareFinish(boolean justSavedToGallery, String requestId);

    /**
     * Commits the selection first, which captures the image, then acts by mode; SEND_TO_GAME_FEED
     * posts at once through proceedShare with both flags false.
     */
    private void onDoneButtonClick() {
        exitSelectMode(true);

        switch (activityMode) {
            case RENDER_AND_SAVE:
                renderAndSave(card, resultOutputUri);
                break;
            case CROP:
                resultCrop(card, resultOutputUri);
                break;
            case DEFAULT:
            case SHARE:
                showDialog(SHARE_DIALOG);
                break;
            case SEND_TO_GAME_FEED:
                proceedShare(false, false);
            default:
                break;
        }
    }

    /**
     * On success in RENDER_AND_SAVE mode it returns RESULT_OK with the launch intent and finishes;
     * in other modes it hands the saved URI to the share adapter. A failure is only logged, and
     * the dismiss is guarded so a dialog that isn't showing can't throw.
     */
    private final CallbackAsyncTask.Callback<Uri> renderAndSaveCardTaskProgressListener = new CallbackAsyncTask.Callback<Uri>() {
        @Override
        public void onFinish(CallbackAsyncTask<Uri> task, Uri result, Throwable taskException) {
            if (taskException == null) {
                if (activityMode == ActivityMode.RENDER_AND_SAVE) {
                    Intent intent = getIntent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    shareAdapter.postRenderAction(result);
                }
            } else {
                Log.e(taskException);
            }

            try {
                dismissDialog(SAVE_CARD_PROGRESS_DIALOG);
            } catch (Exception ex) {
                // Do nothing
            }
        }
    };

    /**
     * Shows the progress dialog before the task starts, so the callback has one to dismiss; a null
     * outputUri is passed on to the task as it is.
     */
    private void renderAndSave(CardData card, Uri outputUri) {
        showDialog(SAVE_CARD_PROGRESS_DIALOG);
        RenderAndSaveCardTask renderAndSaveCardTask = new RenderAndSaveCardTask(this, getDecorations(), card, outputUri);
        renderAndSaveCardTask.execute(renderAndSaveCardTaskProgressListener);
    }
}
