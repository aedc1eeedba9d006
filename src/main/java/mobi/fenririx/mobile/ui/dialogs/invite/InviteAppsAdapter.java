/*
 * Adapts a list of resolved activities for a ListView, optionally adding one last "more apps" row;
 * getItem's null is how callers and getView tell that row apart. The flag can change while the
 * adapter is in use, as setMoreAppsButton refreshes the list.
 */
package mobi.fenririx.mobile.ui.dialogs.invite;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.fenririx.mobile.common.R;

/**
 * Rows of apps (icon and name) that can take an intent, optionally followed by a "more apps" row
 * whose item is null.
 */
public class InviteAppsAdapter extends BaseAdapter {
    private final Context context;
    private final List<ResolveInfo> apps;
    /**
     * Kept once for loading each row's icon and label.
     */
    private final PackageManager packageManager;
    private boolean moreAppsButton;

    public InviteAppsAdapter(Context context, List<ResolveInfo> apps) {
        this.context = context;
        this.apps = apps;
        this.packageManager = context.getPackageManager();
    }

    public void setMoreAppsButton(boolean moreAppsButton) {
        this.moreAppsButton = moreAppsButton;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // E.g. 4 apps with the button on make 5 rows, position 4 being the button.
        return apps.size() + (moreAppsButton ? 1 : 0);
    }

    /**
     * The app's ResolveInfo, or null for the "more apps" row.
     */
    @Override
    public Object getItem(int position) {
        return position < apps.size() ? apps.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; both branches below set icon and text, so no earlier row's
        // content stays.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.invite_dialog_list_item, parent, false);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView text = (TextView) view.findViewById(R.id.text);
        ResolveInfo app = (ResolveInfo) getItem(position);
        if (app != null) {
            // Icon and label are loaded on the UI thread each time a row is bound.
            icon.setImageDrawable(app.loadIcon(packageManager));
            text.setText(app.loadLabel(packageManager));
        } else {
            icon.setImageResource(R.drawable.share_external);
            text.setText(R.string.invite_dialog_externalShare);
        }
        return view;
    }
}
