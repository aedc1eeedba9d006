/*
 * Builds, when the dialog is first created, a list of the activities that answer the send intent,
 * shown through InviteAppsAdapter without its "more apps" row, so each item is a ResolveInfo. A
 * tap sends a copy of the intent aimed at that one activity, logs the package when an event name
 * was set, and closes the dialog.
 */
package mobi.fenririx.mobile.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.dialogs.invite.InviteAppsAdapter;

/**
 * Lists every app that can take the send intent; the chosen one gets it. The choice is logged
 * under the Flurry event name, when one is set.
 */
public class SendImageIntentChooserDialog extends Dialog {
    private final Intent sendIntent;
    private String flurryEventName;

    public SendImageIntentChooserDialog(Context context, Intent sendIntent) {
        super(context, R.style.DialogTheme);
        this.sendIntent = sendIntent;
        setCanceledOnTouchOutside(true);
    }

    public void setFlurryEventName(String flurryEventName) {
        this.flurryEventName = flurryEventName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(getContext());
        list.setBackgroundResource(R.drawable.background_dialogue_2);
        list.setDivider(getContext().getResources().getDrawable(R.drawable.separator_gray));
        // Queried in onCreate, so the apps listed are those installed when the dialog is first
        // shown.
        list.setAdapter(new InviteAppsAdapter(getContext(), getContext().getPackageManager().queryIntentActivities(sendIntent, 0)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResolveInfo app = (ResolveInfo) parent.getItemAtPosition(position);
                // A copy, so sendIntent keeps no component and can serve later taps; setClassName
                // makes the copy explicit, so it goes to that activity alone.
                Intent intent = new Intent(sendIntent);
                intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
                getContext().startActivity(intent);
                if (flurryEventName != null) {
                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    // The event's one parameter is the chosen app's package name.
                    eventParams.put("package", app.activityInfo.packageName);
                    FlurryAgent.logEvent(flurryEventName, eventParams);
                }
                dismiss();
            }
        });
        setContentView(list);
    }
}
