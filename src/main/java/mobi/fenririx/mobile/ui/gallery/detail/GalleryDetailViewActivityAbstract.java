/*
 * Shows one phone photo and lets the user share it. onCreate first calls readImage, which looks up
 * the photo's file path and MediaStore description for the given Uri and turns the description
 * into tags. Only then does a background task decode a thumbnail bounded by the screen size. The
 * share button hands the Uri and tags to the subclass's showShareDialog. parseTags is public and
 * static because AddTagsProxyActivity reads a photo's existing tags with it before adding one.
 */
package mobi.fenririx.mobile.ui.gallery.detail;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.valentine.R;

/**
 * Shows one phone photo, given as the MediaStore Uri in the extra initial_image_uri, with a share
 * button. The photo's tags come from the JSON {"tags":"a,b"} kept in its MediaStore description.
 */
public abstract class GalleryDetailViewActivityAbstract extends BcamDefaultActivity {

    private Uri imageUri;
    /**
     * Both fileName and tags stay null when the query finds no row.
     */
    private String fileName;
    private String[] tags;

    /**
     * tags may be null when the photo's description holds none.
     */
    protected abstract void showShareDialog(Uri pictureUri, String[] tags);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_detail_view_activity);
        imageUri = getIntent().getParcelableExtra("initial_image_uri");
        // This has to come before the background task, because doTask reads fileName.
        readImage();

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnimation();
            }
        });
        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog(imageUri, tags);
            }
        });

        final ImageView imageView = (ImageView) findViewById(R.id.image);
        // The metrics are read on the main thread. The thumbnail is then limited to the screen's
        // width and height in pixels.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        new CallbackAsyncTask<Bitmap>() {
            @Override
            protected Bitmap doTask() throws Exception {
                return BitmapLoader.createBitmapThumbnail(fileName, displayMetrics.widthPixels, displayMetrics.heightPixels, false);
            }
        }.execute(new CallbackAsyncTask.Callback<Bitmap>() {
            @Override
            public void onFinish(CallbackAsyncTask<Bitmap> task, Bitmap result, Throwable throwable) {
                // The result is applied whether or not an error was logged.
                if (throwable != null) {
                    Log.e(throwable);
                }
                imageView.setImageBitmap(result);
            }
        });
    }

    private void readImage() {
        // The projection order gives the column indexes used below: 0 is the file path and 1 is
        // the description.
        Cursor cursor = getContentResolver().query(imageUri, new String[] { Media.DATA, Media.DESCRIPTION }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fileName = cursor.getString(0);
                tags = parseTags(cursor.getString(1));
            }
            cursor.close();
        }
    }

    /** The tags of a MediaStore description {"tags":"a,b"}, or null. */
    public static String[] parseTags(String description) {
        // A null or blank description returns null without being parsed.
        if (description == null || description.trim().length() == 0) {
            return null;
        }
        try {
            JsonParser parser = new JsonFactory().createJsonParser(description.trim());
            // The parser walks the top-level fields, for example {"x":{"y":1},"tags":"a,b"}. For
            // x, nextValue stops on START_OBJECT and skipChildren jumps to its END_OBJECT. For
            // tags it stops on VALUE_STRING, which yields ["a","b"]. An empty tags string yields
            // [""].
            if (parser.nextToken() == JsonToken.START_OBJECT) {
                while (parser.nextValue() != JsonToken.END_OBJECT) {
                    if ("tags".equals(parser.getCurrentName()) && parser.getCurrentToken() == JsonToken.VALUE_STRING) {
                        return parser.getText().split(",");
                    }
                    parser.skipChildren();
                }
            }
        } catch (Exception e) {
            Log.d(e);
        }
        return null;
    }
}
