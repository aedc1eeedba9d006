/*
 * Tags a phone photo without any UI of its own. On first creation it opens the gallery to pick a
 * photo. When the pick returns, addTag reads the photo's description through parseTags, appends
 * the tag from tag_name if it is not already there, and writes the list back as {"tags":"..."}.
 * RESULT_OK is set only when that completes without an IOException. Otherwise the Activity
 * default, RESULT_CANCELED, stays. The activity finishes whenever the pick returns.
 */
package mobi.fenririx.mobile.ui.gallery.tags;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

import mobi.fenririx.common.Log;
import mobi.fenririx.mobile.ui.gallery.GalleryActivity;
import mobi.fenririx.mobile.ui.gallery.detail.GalleryDetailViewActivityAbstract;

/**
 * Adds the tag given in the extra tag_name to a phone photo: the user picks the photo in the
 * gallery, and the tag joins the others in the photo's MediaStore description {"tags":"a,b"}.
 * Finishes with RESULT_OK once the photo is tagged.
 */
public class AddTagsProxyActivity extends Activity {

    private static final int REQUEST_CODE_PICK_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated, the pick is already running, and its result still
        // arrives in onActivityResult.
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_PHOTO) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                try {
                    addTag(data.getData(), getIntent().getStringExtra("tag_name"));
                    setResult(RESULT_OK);
                } catch (IOException e) {
                    Log.e(e);
                }
            }
            finish();
        }
    }

    private void addTag(Uri photoUri, String tagName) throws IOException {
        // For example, {"tags":"a,b"} with tag c becomes a,b,c. Tag a leaves the list unchanged. A
        // blank description gives just c.
        List<String> tags = new ArrayList<String>();
        Cursor cursor = getContentResolver().query(photoUri, new String[] { Media.DESCRIPTION }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String[] oldTags = GalleryDetailViewActivityAbstract.parseTags(cursor.getString(0));
                if (oldTags != null) {
                    tags.addAll(Arrays.asList(oldTags));
                }
            }
            cursor.close();
        }
        // Tags count as duplicates only when they are exact, case-sensitive string matches.
        if (!tags.contains(tagName)) {
            tags.add(tagName);
        }
        StringWriter description = new StringWriter();
        JsonGenerator generator = new JsonFactory().createJsonGenerator(description);
        generator.writeStartObject();
        // Tags are joined with commas, so a tag that contains a comma reads back through parseTags
        // as two tags.
        generator.writeStringField("tags", android.text.TextUtils.join(",", tags));
        generator.writeEndObject();
        // close flushes the generator into the StringWriter, so it must come before toString.
        generator.close();

        ContentValues values = new ContentValues();
        values.put(Media.DESCRIPTION, description.toString());
        // The whole description is replaced, and any fields in it other than tags are not kept.
        getContentResolver().update(photoUri, values, null, null);
    }
}
