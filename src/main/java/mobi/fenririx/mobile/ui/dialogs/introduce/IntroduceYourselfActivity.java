package mobi.fenririx.mobile.ui.dialogs.introduce;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.api.ApiResponseHandler;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.CustomToast;

/**
 * Asks the user for a name. Saving logs in first when nobody is (a phantom account), sends the name
 * to the server, keeps the returned profile and ends with RESULT_OK; "later" ends with
 * RESULT_CANCELED.
 */
public class IntroduceYourselfActivity extends BcamDefaultActivity {
    static final String PROFILE_URL = "https://photos.example/api/v4/me";

    private EditText nameText;
    private View progress;
    private SaveNameTask saveNameTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        useRoundedCorners = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.introduce_yourself_dialog);

        nameText = (EditText) findViewById(R.id.edittext);
        progress = findViewById(R.id.progress);
        BCUser user = Profile.getInstance(this).getProfile();
        if (BCUser.userHasName(user)) {
            nameText.setText(user.name);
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

    private void saveName() {
        String name = nameText.getText().toString().trim();
        if (name.length() == 0 || saveNameTask != null) {
            return;
        }
        progress.setVisibility(View.VISIBLE);
        saveNameTask = new SaveNameTask(CommonApp.Util.getCommonApp(this), name);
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
            saveNameTask = null;
            progress.setVisibility(View.INVISIBLE);
            if (throwable != null || result == null) {
                Log.e(String.valueOf(throwable));
                CustomToast.create(IntroduceYourselfActivity.this, R.string.network_not_available).show();
            } else {
                Profile.getInstance(IntroduceYourselfActivity.this).setProfile(result);
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    };

    /**
     * Logs in (phantom) when needed and posts the name; the result is the user as the server now
     * has it.
     */
    private static class SaveNameTask extends CallbackAsyncTask<BCUser> {
        private final CommonApp app;
        private final String name;

        SaveNameTask(CommonApp app, String name) {
            this.app = app;
            this.name = name;
        }

        @Override
        protected BCUser doTask() throws Exception {
            Auth auth = app.getAuth();
            if (!auth.isLoggedIn()) {
                auth.doPhantomLogIn();
            }
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("name", name));
            HttpPost request = new HttpPost(PROFILE_URL);
            request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            return app.getDefaultHttpClient().execute(request, new ApiResponseHandler<BCUser>(new DataParser<BCUser>() {
                @Override
                public BCUser parse(JsonParser parser) throws IOException {
                    return new BCUser(parser);
                }
            }));
        }
    }
}
