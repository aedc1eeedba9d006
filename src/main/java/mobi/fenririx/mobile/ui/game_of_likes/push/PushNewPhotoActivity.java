/*
 * Shows a photo that is being uploaded under a given request key and lets the user push it into
 * the game once the upload finishes. onCreate reads the request key and the immediate flag from
 * the launching intent, wires the OK and Cancel buttons and leaves OK disabled. The CardPosted
 * handler acts only on a message whose request key matches: it stores the posted card id, shows
 * the decoded image file, hides the progress and enables OK. OK then either submits the card at
 * once and closes, or opens the game screen in editor mode with the card id to repost.
 */
package mobi.fenririx.mobile.ui.game_of_likes.push;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.model.card.post.CardPosted;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.widget.AntiBlinkProgressController;
import mobi.fenririx.mobile.ui.game_of_likes.SubmitCardManager;
import mobi.fenririx.mobile.ui.game_of_likes.game.GameOfLikesActivity;
import mobi.fenririx.valentine.R;

public class PushNewPhotoActivity extends BcamDefaultActivity {
    
    /**
     * Required intent extra: without it onCreate asserts in debug and finishes at once.
     */
    public static final String EXTRA_REQUEST_KEY = "request_key";
    /**
     * Optional boolean extra that defaults to false; when true, OK submits the card here instead
     * of opening the game screen.
     */
    public static final String EXTRA_PUSH_IMEDIALTELY = "imediately";
    
    private String requestKey;
    private boolean imediately;
    
    private ImageView image;
    private View okButton;
    
    /**
     * Stays null until the matching CardPosted message arrives, and OK clicks do nothing until
     * then.
     */
    private String postedCardId;
    
    private AntiBlinkProgressController antiBlinkProgressController;
    
    private View.OnClickListener onOkViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (postedCardId != null) {
                if (imediately) {
                    new SubmitCardManager().submit(postedCardId);
                    finish();
                } else {
                    Intent intent = new Intent(PushNewPhotoActivity.this, GameOfLikesActivity.class);
                    intent.putExtra("game_mode", GameOfLikesActivity.GameMode.FROM_EDITOR);
                    intent.putExtra("card_to_repost_id", postedCardId);
                    startActivity(intent);
                    finish();
                }
            }
        }
    };
    
    private Handler<CardPosted> cardPostedHandler = new Handler<CardPosted>(CardPosted.class) {
        @Override
        protected void handle(CardPosted message) {
            // Messages for uploads with other request keys are ignored, so only this screen's
            // upload fills the image.
            if (message.requestKey.equals(requestKey)) {
                postedCardId = message.postedCardId;
                
                Bitmap bitmap = BitmapFactory.decodeFile(message.fileName);
                image.setImageBitmap(bitmap);
                
                antiBlinkProgressController.hideProgress();
                okButton.setEnabled(true);
            }
        }
    };
    
    private View.OnClickListener onCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hideRoundCorners();
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.game_push_new_activity);

        requestKey = getIntent().getStringExtra(EXTRA_REQUEST_KEY);
        // When the key is missing, no view fields are set up and the activity only finishes.
        if (requestKey == null) {
            AssertDebug.fail();
            finish();
        } else {
            imediately = getIntent().getBooleanExtra(EXTRA_PUSH_IMEDIALTELY, false);
            
            image = (ImageView) findViewById(R.id.image);
            
            okButton = findViewById(R.id.ok);
            okButton.setOnClickListener(onOkViewClickListener);
            // OK stays disabled until the matching upload is reported, which keeps it in step with
            // the null check in the click listener.
            okButton.setEnabled(false);
            
            findViewById(R.id.cancel).setOnClickListener(onCancelClickListener);
            
            antiBlinkProgressController = new AntiBlinkProgressController(this, R.id.progress);
        }
    }
}
