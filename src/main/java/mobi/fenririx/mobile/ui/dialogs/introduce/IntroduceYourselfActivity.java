/*
 * Shows the current profile's name and avatar, lets the user pick a new avatar, and saves. The
 * avatar path runs chooseAvatar, then the camera or gallery activity, then onActivityResult, which
 * keeps the picture's Uri in newAvatar and shows it through showAvatar. The save path runs
 * saveName, which starts a SaveNameTask in the background with the trimmed name and newAvatar;
 * saveNameCallback then stores the user the server returns in Profile and finishes. saveNameTask
 * is the one running save, if any, and is cleared only by that callback.
 */
package mobi.fenririx.mobile.ui.dialogs.introduce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.ui.CircleDrawable;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.camera.CameraActivity;
import mobi.fenririx.mobile.ui.common.CustomToast;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.gallery.GalleryActivity;

/**
 * Asks the user for a name and, on a tap on the avatar, for a new avatar from the camera or the
 * gallery. Saving logs in first when nobody is (a phantom account), sends the name (and the new
 * avatar) to the server, keeps the returned profile and ends with RESULT_OK; "later" ends with
 * RESULT_CANCELED.
 */
public class IntroduceYourselfActivity extends BcamDefaultActivity {
    /**
     * Endpoint for both the form post and the multipart post; package-private, not private.
     */
    static final String PROFILE_URL = "https://photos.example/api/v4/me";
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    /**
     * Bundle key for cameraOutput, so the reserved camera file survives the activity being
     * recreated while the camera is open.
     */
    private static final String SAVE_CAMERA_OUTPUT = "camera_output";

    private EditText nameText;
    private ImageView avatar;
    private Uri cameraOutput;
    /**
     * The picked picture's Uri, null until a camera or gallery result arrives; it is what gets
     * uploaded.
     */
    private Uri newAvatar;
    private View progress;
    private SaveNameTask saveNameTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        useRoundedCorners = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.introduce_yourself_dialog);
        if (savedInstanceState != null) {
            // Restored so onActivityResult still knows where the camera wrote after the activity
            // was rebuilt.
            cameraOutput = savedInstanceState.getParcelable(SAVE_CAMERA_OUTPUT);
        }

        nameText = (EditText) findViewById(R.id.edittext);
        progress = findViewById(R.id.progress);
        BCUser user = Profile.getInstance(this).getProfile();
        if (BCUser.userHasName(user)) {
            nameText.setText(user.name);
        }
        avatar = (ImageView) findViewById(R.id.avatar);
        avatar.setImageResource(R.drawable.ava_dialog_125);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAvatar();
            }
        });
        // Loads the server's avatar in the background with the app's HTTP client.
        if (user != null && user.pic != null) {
            showAvatar(new LoadPictureFromUrlCallable(user.pic, CommonApp.Util.getCommonApp(this).getDefaultHttpClient()));
        }
        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveName();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    private void chooseAvatar() {
        String[] sources = {getString(R.string.introduce_dialog_edit_avatar_camera),
                getString(R.string.introduce_dialog_edit_avatar_gallery)};
        new AlertDialog.Builder(this).setItems(sources, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index in sources: 0 is the camera, anything else the gallery.
                if (which == 0) {
                    File file;
                    try {
                        // A failure to reserve the file is logged and no camera starts.
                        file = Utils.reserveTempFile(FileDir.cache(), ".jpg");
                    } catch (IOException e) {
                        Log.e(e);
                        return;
                    }
                    cameraOutput = Uri.fromFile(file);
                    Intent intent = new Intent(IntroduceYourselfActivity.this, CameraActivity.class);
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the picture to this file, so its result intent is not
                    // read; the file is found again through cameraOutput.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput);
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else {
                    Intent intent = new Intent(IntroduceYourselfActivity.this, GalleryActivity.class);
                    intent.setAction(Intent.ACTION_PICK);
                    startActivityForResult(intent, REQUEST_GALLERY);
                }
            }
        }).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SAVE_CAMERA_OUTPUT, cameraOutput);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick keeps any earlier newAvatar.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            newAvatar = cameraOutput;
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            // The gallery's picture comes back as the intent's data Uri; without one nothing
            // changes.
            newAvatar = data.getData();
        } else {
            return;
        }
        // Copied to a final local so the background Callable can use it.
        final Uri picture = newAvatar;
        showAvatar(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return BitmapLoader.loadOptimizedForCenterCrop(getApplicationContext(), picture, 200, 200, true);
            }
        });
    }

    /** Shows the loaded picture round in the avatar's place; the placeholder stays if none loads. */
    private void showAvatar(final Callable<Bitmap> loader) {
        new CallbackAsyncTask<Bitmap>() {
            @Override
            protected Bitmap doTask() throws Exception {
                return loader.call();
            }
        }.execute(new CallbackAsyncTask.Callback<Bitmap>() {
            @Override
            public void onFinish(CallbackAsyncTask<Bitmap> task, Bitmap result, Throwable throwable) {
                if (result != null) {
                    avatar.setImageDrawable(new CircleDrawable(result));
                }
            }
        });
    }

    private void saveName() {
        String name = nameText.getText().toString().trim();
        // An empty name after trimming is not sent, and while a save runs (saveNameTask set)
        // further taps do nothing, so there is one save at a time.
        if (name.length() == 0 || saveNameTask != null) {
            return;
        }
        progress.setVisibility(View.VISIBLE);
        // The app, not the activity, goes to the task, and the task class is static, so the
        // background work holds no reference to the activity.
        saveNameTask = new SaveNameTask(CommonApp.Util.getCommonApp(this), name, newAvatar);
        saveNameTask.execute(saveNameCallback);
    }

    @Override
    protected void onDestroy() {
        if (saveNameTask != null) {
            saveNameTask.abandon();
        }
        super.onDestroy();
    }

    private final CallbackAsyncTask.Callback<BCUser> saveNameCallback = new CallbackAsyncTask.Callback<BCUser>() {
        @Override
        public void onFinish(CallbackAsyncTask<BCUser> task, BCUser result, Throwable throwable) {
            // Cleared first so that, after a failure, another tap on ok can try again.
            saveNameTask = null;
            progress.setVisibility(View.INVISIBLE);
            // A null result counts as failure too; the activity stays open with its inputs.
            if (throwable != null || result == null) {
                Log.e(String.valueOf(throwable));
                CustomToast.create(IntroduceYourselfActivity.this, R.string.network_not_available).show();
            } else {
                // The returned user becomes the stored profile before the activity ends with
                // RESULT_OK.
                Profile.getInstance(IntroduceYourselfActivity.this).setProfile(result);
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    };

    /**
     * Logs in (phantom) when needed and posts the name, with the new avatar as the multipart file
     * "avatar" when there is one; the result is the user as the server now has it.
     */
    private static class SaveNameTask extends CallbackAsyncTask<BCUser> {
        private final CommonApp app;
        private final String name;
        private final Uri avatar;

        SaveNameTask(CommonApp app, String name, Uri avatar) {
            this.app = app;
            this.name = name;
            this.avatar = avatar;
        }

        @Override
        protected BCUser doTask() throws Exception {
            Auth auth = app.getAuth();
            // Runs before the request is built, on the background thread, so the post comes after
            // the log-in.
            if (!auth.isLoggedIn()) {
                auth.doPhantomLogIn();
            }
            HttpPost request = new HttpPost(PROFILE_URL);
            // With a new avatar the request is multipart: the name as a UTF-8 text part and the
            // picture's stream as image/jpeg; with none it is a plain UTF-8 form holding only
            // name.
            if (avatar != null) {
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("name", new StringBody(name, Charset.forName("UTF-8")));
                // app is cast to Context, so the CommonApp passed in must be one; the stream comes
                // from the ContentResolver for the picked Uri.
                entity.addPart("avatar", new InputStreamBody(((Context) app).getContentResolver().openInputStream(avatar),
                        "image/jpeg", "avatar.jpg"));
                request.setEntity(entity);
            } else {
                List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                parameters.add(new BasicNameValuePair("name", name));
                request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            }
            // ApiResponseHandler parses the response into a BCUser with the DataParser below; that
            // user is the task's result, handed to saveNameCallback.
            return app.getDefaultHttpClient().execute(request, new ApiResponseHandler<BCUser>(new DataParser<BCUser>() {
                @Override
                public BCUser parse(JsonParser parser) throws IOException {
                    return new BCUser(parser);
                }
            }));
        }
    }
}
