/*
 * Lets the user pick one Instagram picture and returns it to the caller as an activity result.
 * onCreate inflates a top-panel layout, creates an InstagramPicturesSegment in select mode,
 * registers it and places its view in the content holder. Picking a picture sets RESULT_OK with
 * the picture's standard-resolution URL and id under the two result extras, then finishes. Results
 * delivered to this activity are handed to the segment, which processes the Instagram callback.
 */
package mobi.fenririx.mobile.ui.game_of_likes.push;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import mobi.fenririx.mobile.model.social.instagram.InstagramPicture;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.social.instagram.InstagramPicturesSegment;
import mobi.fenririx.valentine.R;

public class SelectFromInstagramActivity extends BcamDefaultActivity {
    /**
     * Result extras read by SelectPhotoToPushActivity when this activity returns RESULT_OK.
     */
    public static final String RESULT_EXTRA_URL = "url";
    public static final String RESULT_EXTRA_SOURCE_ID = "source_id";
    private InstagramPicturesSegment instagramPicturesSegment;
    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back sets no result, so the caller gets RESULT_CANCELED and ignores the return.
            finishWithAnimation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_top_panel_activity);
        ViewGroup contentHolder = (ViewGroup) findViewById(R.id.content);
        instagramPicturesSegment = new InstagramPicturesSegment();
        // Select mode makes the segment report a tapped picture to the listener set on the next
        // line.
        instagramPicturesSegment.setSelectMode(true);
        instagramPicturesSegment.setOnItemSelectedListener(onItemSelectedListener);
        addSegment(instagramPicturesSegment);
        View content = instagramPicturesSegment.createView(this, getLayoutInflater(), contentHolder);
        contentHolder.addView(content);
        findViewById(R.id.backButton).setOnClickListener(onBackClickListener);
    }
    
    private InstagramPicturesSegment.OnItemSelectedListener onItemSelectedListener = new InstagramPicturesSegment.OnItemSelectedListener() {
        @Override
        public void onItemSelected(InstagramPicture instagramPicture) {
            Intent result = new Intent();
            result.putExtra(RESULT_EXTRA_URL, instagramPicture.standardResolution);
            result.putExtra(RESULT_EXTRA_SOURCE_ID, instagramPicture.id);
            setResult(RESULT_OK, result);
            finish();
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (instagramPicturesSegment != null) {
            // The segment handles results of the activities it starts itself, such as the
            // Instagram callback.
            instagramPicturesSegment.processInstagramCallback(requestCode, resultCode, data);
        }
    }
}
