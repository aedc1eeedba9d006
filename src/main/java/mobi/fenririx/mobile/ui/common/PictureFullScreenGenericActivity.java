/*
 * onCreate wires the back and edit buttons, takes the picture's url and starts a
 * LoadPictureFromUrlTask into CACHE_FOLDER, showing progress until the callback either sets the
 * bitmap or logs the error. startEditor does not use the bitmap itself. It takes the downloaded
 * file from the disk cache, found again through a fresh callable for the same url and folder, so
 * the path matches the one the task wrote. onDestroy abandons a task that is still running.
 */
package mobi.fenririx.mobile.ui.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.card.CardData;

/**
 * Shows one picture of another service full screen, from the url of extra "image_url" (a push about
 * a like on a shared post gives extra "facebook_post_id" instead: that post's picture). The picture
 * is kept in the disk cache; the edit button opens it in the editor as a card with the extras
 * "origin", "source_type" and "source_service_share_id".
 */
public class PictureFullScreenGenericActivity extends BcamDefaultActivity {
    public static final String EXTRA_IMAGE_URL = "image_url";
    public static final String EXTRA_ORIGIN = "origin";
    public static final String EXTRA_SOURCE_TYPE = "source_type";
    public static final String EXTRA_SOURCE_SERVICE_SHARE_ID = "source_service_share_id";
    public static final String EXTRA_FACEBOOK_POST_ID = "facebook_post_id";
    /**
     * Used both for loading and in getImageFileName; the two must agree or the editor never finds
     * the file.
     */
    private static final String CACHE_FOLDER = "full_screen_pictures";

    private ImageView image;
    private View progress;
    private String imageUrl;
    private LoadPictureFromUrlTask loadPictureTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_full_screen_generic_activity);
        image = (ImageView) findViewById(R.id.image);
        progress = findViewById(R.id.progress);
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnimation();
            }
        });
        findViewById(R.id.editIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEditor();
            }
        });

        imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        String postId = getIntent().getStringExtra(EXTRA_FACEBOOK_POST_ID);
        // An explicit image_url wins; the post id is used only when no url was given.
        if (imageUrl == null && postId != null) {
            imageUrl = "https://graph.facebook.com/" + postId + "/picture";
        }
        if (imageUrl != null) {
            progress.setVisibility(View.VISIBLE);
            loadPictureTask = new LoadPictureFromUrlTask(imageUrl, CommonApp.Util.getCommonApp(this).getDefaultHttpClient(), CACHE_FOLDER);
            loadPictureTask.execute(loadPictureCallback);
        }
    }

    @Override
    protected void onDestroy() {
        if (loadPictureTask != null) {
            // The callback nulls the field, so only a task that has not yet finished is abandoned
            // here.
            loadPictureTask.abandon();
        }
        super.onDestroy();
    }

    /**
     * Initialised when the activity is constructed, so it exists before onCreate hands it to
     * execute.
     */
    private final CallbackAsyncTask.Callback<Bitmap> loadPictureCallback = new CallbackAsyncTask.Callback<Bitmap>() {
        @Override
        public void onFinish(CallbackAsyncTask<Bitmap> task, Bitmap result, Throwable throwable) {
            loadPictureTask = null;
            progress.setVisibility(View.INVISIBLE);
            if (throwable != null) {
                Log.e(throwable);
            } else {
                image.setImageBitmap(result);
            }
        }
    };

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The picture's file once it is in the disk cache, else null.
     */
    public String getImageFileName() {
        if (imageUrl == null) {
            return null;
        }
        // getFilePath uses only the url and folder, so no HttpClient is needed just to find the
        // path.
        String path = new LoadPictureFromUrlCallable(imageUrl, null, CACHE_FOLDER).getFilePath();
        return new File(path).exists() ? path : null;
    }

    public String getSourceServiceShareId() {
        return getIntent().getStringExtra(EXTRA_SOURCE_SERVICE_SHARE_ID);
    }

    private void startEditor() {
        String fileName = getImageFileName();
        // Until the download has reached the cache the edit button does nothing.
        if (fileName == null) {
            return;
        }
        CardData card = new CardData();
        card.source = Uri.fromFile(new File(fileName));
        // Missing extras default to 0 for both origin and source type.
        card.origin = getIntent().getIntExtra(EXTRA_ORIGIN, 0);
        card.sourceService = getIntent().getIntExtra(EXTRA_SOURCE_TYPE, 0);
        card.sourceServiceShareId = getSourceServiceShareId();
        Intent intent = new Intent(this, CommonApp.Util.getCommonApp(this).projectClasses().getEditPictureActivityClass());
        intent.putExtra("card_data", card);
        intent.putExtra("internal_launch", true);
        // The origin also goes as its own boxed Integer extra, alongside the copy inside the card.
        intent.putExtra("origin", Integer.valueOf(card.origin));
        Activities.startActivity(this, intent);
    }
}
