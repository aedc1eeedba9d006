/*
 * Shows the photos that carry one tag in a three-column grid, with the tag's name and icon in the
 * header. Cards arrive as serializable intent extras: the tagged list, and optionally a wider feed
 * list that otherwise falls back to the tagged list. A TaggedFeedItemsAdapter holds the cards, and
 * a ThreeColumnsAdapter wraps it to lay them out in rows. switchMode flips selectMode and swaps
 * the plus and minus buttons for the done button. The plus button opens AddTagsProxyActivity for a
 * result, and a successful result passes the tagged list to the adapter again.
 */
package mobi.fenririx.mobile.ui.feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.TagUiUtils;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.mobile.ui.gallery.tags.AddTagsProxyActivity;
import mobi.fenririx.valentine.R;

public class TaggedFeedItemsActivity extends BcamDefaultActivity {
    
    /**
     * These are the extra keys read in onCreate. TAGGED_PHOTOS and FEED_ITEMS are cast to
     * ArrayList<BCCard>, and TAG_MINE is a boolean that defaults to false.
     */
    public static final String FEED_ITEMS = "FEED_ITEMS";
    public static final String TAGGED_PHOTOS = "TAGGED_PHOTOS";
    public static final String TAG_NAME = "TAG_NAME";
    public static final String TAG_MINE = "TAG_MINE";
    
    private static final int REQUEST_CODE_ADD_PHOTOS = 1;
    
    private TaggedFeedItemsAdapter adapter;
    
    /**
     * It starts true, so the first switchMode turns select mode off.
     */
    private boolean selectMode = true;
    private String tagName;
    private boolean isMyFeed;
    private ArrayList<BCCard> taggedItems;
    private ArrayList<BCCard> feedItems;
    private View plusMinusButtons;
    private View doneButton;
    
    /**
     * With limitedMode true, onCreate never calls switchMode.
     */
    private boolean limitedMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tagged_photos_activity);
        
        findViewById(R.id.backButton).setOnClickListener(onBackClickListener);
        

        Intent intent = getIntent();
        if (intent.hasExtra(TAGGED_PHOTOS)) {
            // The serializable extra is cast without a type check.
            taggedItems = (ArrayList<BCCard>) intent.getSerializableExtra(TAGGED_PHOTOS);
        } else {
            taggedItems = new ArrayList<BCCard>();
        }
        if (intent.hasExtra(FEED_ITEMS)) {
            feedItems = (ArrayList<BCCard>) intent.getSerializableExtra(FEED_ITEMS);
        } else {
            // With no FEED_ITEMS, both fields point to the same list object.
            feedItems = taggedItems;
        }
        
        if (intent.hasExtra(TAG_NAME)) {
            // Without TAG_NAME, tagName stays null and the header text is left as it is, but it is
            // still used for the icon.
            tagName = intent.getStringExtra(TAG_NAME);
            TextView tagText = (TextView) findViewById(R.id.tagName);
            tagText.setText(tagName);
        }
        
        isMyFeed = intent.getBooleanExtra(TAG_MINE, false);
        
        int imageId = new TagUiUtils().getBigIcon(tagName);
        ImageView img = (ImageView) findViewById(R.id.tagIcon);
        img.setImageResource(imageId);
        
        ListView list = (ListView) findViewById(R.id.taggedPhotos);

        adapter = new TaggedFeedItemsAdapter(this);
        // The cell size is estimated from display metrics before the data is set, so items know
        // their picture size from the start.
        int estimatedPictureSize = ThreeColumnsAdapter.estimateCellSize(getResources().getDisplayMetrics());
        adapter.setEstimatedPictureSize(estimatedPictureSize);
        adapter.setData(taggedItems);
        
        ThreeColumnsAdapter threeColumnsAdapter = new ThreeColumnsAdapter(this);
        threeColumnsAdapter.setSourceAdapter(adapter);
        
        list.setAdapter(threeColumnsAdapter);
        
        plusMinusButtons = findViewById(R.id.plus_minus_buttons);
        doneButton = findViewById(R.id.doneButton);
        
        doneButton.setOnClickListener(onDoneClickListener);
        findViewById(R.id.minusButton).setOnClickListener(onMinusClickListener);
        findViewById(R.id.plusButton).setOnClickListener(onPlusClickListener);
        
        // With limitedMode true this branch is never taken, so both button groups are hidden with
        // GONE and take no layout space.
        if (isMyFeed && !limitedMode) {
            switchMode();
        } else {
            plusMinusButtons.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
        }
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the add-photos request is handled, and results that are not RESULT_OK change
        // nothing.
        if (requestCode == REQUEST_CODE_ADD_PHOTOS) {
            if (resultCode == RESULT_OK) {
                adapter.addData(taggedItems);
            }
        }
    }
    
    private void removeTag(List<BCCard> selectedItems, String tagName) {
    }
    
    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The transition override comes after finish, so the exit uses the fade and pull-out
            // animations.
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.pull_out_to_right);
        }
    };
    
    private final View.OnClickListener onMinusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switchMode();
        }
    };
    
    private final View.OnClickListener onPlusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(TaggedFeedItemsActivity.this, AddTagsProxyActivity.class);
            intent.putExtra("tag_name", tagName);
            
            ArrayList<BCCard> availableItems = new ArrayList<BCCard>(feedItems);
            availableItems.removeAll(taggedItems);
            
            // This request code is the one onActivityResult checks.
            Activities.startActivityForResult(TaggedFeedItemsActivity.this, intent, REQUEST_CODE_ADD_PHOTOS);
        }
    };
    
    private final View.OnClickListener onDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The selected cards are gathered before switchMode changes the adapter's select mode.
            ArrayList<BCCard> selectedItems = adapter.getSelected();
            removeTag(selectedItems, tagName);
            
            switchMode();
        }
    };
    
    private void switchMode() {
        // Trace: true to false shows the plus and minus buttons and hides done, and false to true
        // does the reverse. INVISIBLE keeps each hidden group's layout space.
        selectMode = !selectMode;
        adapter.setSelectMode(selectMode);
        
        plusMinusButtons.setVisibility(selectMode ? View.INVISIBLE : View.VISIBLE);
        doneButton.setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);
    }
}
