/*
 * Shows the photos carrying one tag, from the intent's TAGGED_PHOTOS list and TAG_NAME. The header
 * shows the tag's name and big icon, and the plus/minus and done buttons are hidden. The inner
 * photosAdapter supplies one center-cropped ImageView per photo and is wrapped in a
 * ThreeColumnsAdapter, which the ListView shows. Each bind starts a background decode at cellSize.
 * A tap builds a card from the photo's file and opens the editor with it.
 */
package mobi.fenririx.mobile.ui.gallery.tags;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.TagUiUtils;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.mobile.ui.edit.EditPictureActivityAbstract;
import mobi.fenririx.valentine.R;

/**
 * The phone photos carrying one tag (extras TAGGED_PHOTOS, a list of TagAdapter.Item, and
 * TAG_NAME), three to a row. A tap opens the photo in the editor.
 */
public class TaggedPhotosActivity extends BcamDefaultActivity {

    /**
     * When the extra is absent the list is empty, so getCount never reads null.
     */
    private ArrayList<TagAdapter.Item> items;
    /**
     * cellSize is set once in onCreate, before the list asks for views. The background decodes
     * read it.
     */
    private int cellSize;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tagged_photos_activity);
        // getSerializableExtra returns a Serializable, hence the unchecked cast.
        items = (ArrayList<TagAdapter.Item>) getIntent().getSerializableExtra("TAGGED_PHOTOS");
        if (items == null) {
            items = new ArrayList<TagAdapter.Item>();
        }
        String tagName = getIntent().getStringExtra("TAG_NAME");
        ((TextView) findViewById(R.id.tagName)).setText(tagName);
        ((ImageView) findViewById(R.id.tagIcon)).setImageResource(new TagUiUtils().getBigIcon(tagName));
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnimation();
            }
        });
        findViewById(R.id.plus_minus_buttons).setVisibility(View.GONE);
        findViewById(R.id.doneButton).setVisibility(View.GONE);

        cellSize = ThreeColumnsAdapter.estimateCellSize(getResources().getDisplayMetrics());
        ThreeColumnsAdapter threeColumnsAdapter = new ThreeColumnsAdapter(this);
        // photosAdapter is a field initializer, so it already exists when onCreate runs.
        threeColumnsAdapter.setSourceAdapter(photosAdapter);
        ((ListView) findViewById(R.id.taggedPhotos)).setAdapter(threeColumnsAdapter);
    }

    private void editPhoto(TagAdapter.Item item) {
        // The card is built from a file Uri of the photo's path, not from its MediaStore Uri.
        CardData card = CardsUtils.createCardFromUri(this, Uri.fromFile(new File(item.fileName)));
        Intent intent = new Intent(this, EditPictureActivityAbstract.getSubclass());
        intent.putExtra("card_data", card);
        intent.putExtra("internal_launch", true);
        intent.putExtra("origin", Integer.valueOf(2));
        Activities.startActivity(this, intent);
    }

    private final BaseAdapter photosAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ImageView view = convertView != null ? (ImageView) convertView : new ImageView(TaggedPhotosActivity.this);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final TagAdapter.Item item = items.get(position);
            // The tag marks the photo the view now shows. Clearing the bitmap keeps a recycled
            // view from showing the previous photo while this one loads.
            view.setTag(item);
            view.setImageBitmap(null);
            // A new listener on each bind makes a tap open the photo the view shows at that time.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editPhoto(item);
                }
            });
            // Nothing is cached here, so every bind decodes the file again, even for a photo shown
            // before.
            new CallbackAsyncTask<Bitmap>() {
                @Override
                protected Bitmap doTask() throws Exception {
                    return BitmapLoader.loadOptimizedForCenterCrop(item.fileName, cellSize, cellSize, false);
                }
            }.execute(new CallbackAsyncTask.Callback<Bitmap>() {
                @Override
                public void onFinish(CallbackAsyncTask<Bitmap> task, Bitmap result, Throwable throwable) {
                    // Results for a view rebound since are dropped. A failed decode sets null,
                    // which leaves the cell empty.
                    if (view.getTag() == item) {
                        view.setImageBitmap(result);
                    }
                }
            });
            return view;
        }
    };
}
