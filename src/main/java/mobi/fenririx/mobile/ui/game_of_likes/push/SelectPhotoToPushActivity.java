/*
 * A dialog-style screen, shown at the end of a game round, where the user pushes one of their
 * photos or sends a gift and then sees a confirmation. A three-value State drives the content:
 * setState stores a new state and calls updateContent, which builds the matching segment and sets
 * it as the content view at a fixed dialog size. Choosing a photo or a gift submits it, resets the
 * GameOfLikes count, increments the end-game counter and sets RESULT_OK before the state changes.
 * An Instagram pick instead starts PostCardService with a fresh request key that is handed to the
 * pushed-photo segment, and onNewIntent enters the same state with a key from the incoming intent.
 */
package mobi.fenririx.mobile.ui.game_of_likes.push;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.UUID;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.post.PostCardParams;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.game_of_likes.GameOfLikes;
import mobi.fenririx.mobile.ui.game_of_likes.SubmitCardManager;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.valentine.R;

public class SelectPhotoToPushActivity extends BcamDefaultActivity {
    /**
     * SELECT is the first screen; PHOTO_POSTED and GIFT_POSTED are confirmation screens.
     */
    private enum State {SELECT, PHOTO_POSTED, GIFT_POSTED};
    private State state;
    private SelectPhotoToPushSegment selectPhotoToPushSegment;
    private static final int REQUEST_CODE_SELECT_FROM_INSTAGRAM = 1000;
    /**
     * Set only when a card from the user's own list is chosen; on the Instagram and onNewIntent
     * paths it stays null, and the pushed-photo segment gets only a request key.
     */
    private BCCard pushedPhoto;
    
    /**
     * Holds either a random key for an Instagram upload or the key from onNewIntent; it stays null
     * when a listed card was chosen.
     */
    private String pushedPhotoRequestKey;
    private GameOfLikes gameOfLikes = GameOfLikes.getInstance(App.context());
    
    private SelectPhotoToPushSegment.ActionsListener onSelectPhotoToPushSegmentActionListener = new SelectPhotoToPushSegment.ActionsListener() {
        
        @Override
        public void onPhotoSelected(BCCard feedItem) {
            new SubmitCardManager().submit(feedItem.id);
            pushedPhoto = feedItem;
            
            // The gift branch below resets the count and advances the end-game counter in the same
            // way, so either choice closes the round.
            gameOfLikes.setCount(0);
            gameOfLikes.incrementEndGameReachedCount();
            // RESULT_OK is delivered only if the caller started this screen for a result.
            setResult(RESULT_OK);
            
            setState(State.PHOTO_POSTED);
        }
        
        @Override
        public void onGiftSelected() {
            // The no-argument task posts the gift request without a user id, so the request has no
            // body.
            new SendGiftTask().execute(null);
            
            gameOfLikes.setCount(0);
            gameOfLikes.incrementEndGameReachedCount();
            setResult(RESULT_OK);
            
            setState(State.GIFT_POSTED);
        }
    };
    
    private PhotoPushedSegment.onButtonClickListener onPhotoPostedSegmentButtonClickListener = new PhotoPushedSegment.onButtonClickListener() {
        @Override
        public void onContinuePlayingClick() {
            // Finishing returns to the caller with the result already set.
            finish();
        }
        
        @Override
        public void onGoToTheTopClick() {
            goToTheTop();
        }
    };
    
    private GiftSentSegment.onButtonClickListener onGiftSentSegmentButtonClickListener = new GiftSentSegment.onButtonClickListener() {
        @Override
        public void onContinuePlayingClick() {
            finish();
        }
        
        @Override
        public void onGoToTheTopClick() {
            goToTheTop();
        }
    };
    
    private View.OnClickListener onInstagramClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SelectPhotoToPushActivity.this, SelectFromInstagramActivity.class);
            // Started for a result so the chosen picture comes back through onActivityResult under
            // this request code.
            startActivityForResult(intent, REQUEST_CODE_SELECT_FROM_INSTAGRAM);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hideRoundCorners();
        super.onCreate(savedInstanceState);
        // state starts as null, so this call always differs from the current state and builds the
        // first content.
        setState(State.SELECT);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored, and the screen stays on the
        // selection content.
        if (requestCode == REQUEST_CODE_SELECT_FROM_INSTAGRAM && resultCode == RESULT_OK) {
            String url = data.getStringExtra(SelectFromInstagramActivity.RESULT_EXTRA_URL);
            String sourceId = data.getStringExtra(SelectFromInstagramActivity.RESULT_EXTRA_SOURCE_ID);

            // Build a card from the picture URL with postOriginal set, carrying the Instagram
            // picture id as the share id.
            PostCardParams params = new PostCardParams(false, false, false);
            params.postOriginal = true;
            CardData card = new CardData();
            card.source = Uri.parse(url);
            card.origin = 5;
            card.sourceService = 2;
            card.sourceServiceShareId = sourceId;

            Intent intent = new Intent(this, PostCardService.class);
            intent.putExtra("action", 0);
            intent.putExtra("card", card);
            intent.putExtra("params", params);

            // A fresh random key names this upload; it goes to the service as request_id and,
            // through updateContent, to the pushed-photo segment.
            pushedPhotoRequestKey = UUID.randomUUID().toString();
            intent.putExtra("request_id", pushedPhotoRequestKey);

            startService(intent);
            
            setState(State.PHOTO_POSTED);
        }
    }
    
    /**
     * The editor's game mode brings a shot of this dialog's camera back here with the request key of its
     * upload, which PhotoPushedSegment waits for and pushes, as for a picture from Instagram.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pushedPhotoRequestKey = intent.getStringExtra(PushNewPhotoActivity.EXTRA_REQUEST_KEY);
        // Assigns the state directly instead of calling setState, so the content is rebuilt with
        // the new key even if the screen already shows PHOTO_POSTED.
        state = State.PHOTO_POSTED;
        updateContent();
    }
    
    /**
     * Each call creates a new segment and replaces the whole content view; every state uses the
     * same width and height dimensions for the dialog.
     */
    private void updateContent() {
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        View view;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.broad_dialog_width),
                getResources().getDimensionPixelSize(R.dimen.select_photo_to_push_dialog_height));
        switch (state) {
            case SELECT:
                selectPhotoToPushSegment = new SelectPhotoToPushSegment();
                selectPhotoToPushSegment.setActionsListener(onSelectPhotoToPushSegmentActionListener);
                selectPhotoToPushSegment.setOnInstagramClickListener(onInstagramClickListener);
                addSegment(selectPhotoToPushSegment);
                view = selectPhotoToPushSegment.createView(this, getLayoutInflater(), root);
                setContentView(view, layoutParams);
                break;
            case PHOTO_POSTED:
                // Drops the selection segment once the screen leaves SELECT.
                selectPhotoToPushSegment = null;
                PhotoPushedSegment photoPushedSegment = new PhotoPushedSegment();
                photoPushedSegment.setPushedPhotoRequestKey(pushedPhotoRequestKey);
                photoPushedSegment.setItem(pushedPhoto);
                photoPushedSegment.setOnButtonClickListener(onPhotoPostedSegmentButtonClickListener);
                addSegment(photoPushedSegment);
                view = photoPushedSegment.createView(this, getLayoutInflater(), root);
                setContentView(view, layoutParams);
                break;
            case GIFT_POSTED:
                selectPhotoToPushSegment = null;
                GiftSentSegment giftSentSegment = new GiftSentSegment();
                giftSentSegment.setOnButtonClickListener(onGiftSentSegmentButtonClickListener);
                addSegment(giftSentSegment);
                view = giftSentSegment.createView(this, getLayoutInflater(), root);
                setContentView(view, layoutParams);
                break;
            default:
                break;
        }
    }
    
    private void setState(State state) {
        // Setting the current state again does nothing, so the content is not rebuilt.
        if (this.state != state) {
            this.state = state;
            updateContent();
        }
    }
    
    private void goToTheTop() {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes any activities stacked above an existing MainActivity in the task, and
        // the extra asks it to show the front page.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivityIntent.putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_FRONT);
        startActivity(mainActivityIntent);
    }
}
