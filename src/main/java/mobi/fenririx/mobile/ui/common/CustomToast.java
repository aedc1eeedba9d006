/*
 * Builds a short toast whose view is R.layout.toast with the given string in its message view; the
 * caller still has to show it.
 */
package mobi.fenririx.mobile.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import mobi.fenririx.mobile.common.R;

/**
 * A short toast in the app's own look (layout R.layout.toast).
 */
public final class CustomToast {
    private CustomToast() {
    }

    public static Toast create(Context context, int stringResId) {
        View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
        ((TextView) view.findViewById(R.id.message)).setText(stringResId);
        // The toast itself is built on the application context, while the given context only
        // inflates the view.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        return toast;
    }
}
