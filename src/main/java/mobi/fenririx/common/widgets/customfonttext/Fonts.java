package mobi.fenririx.common.widgets.customfonttext;

import android.content.Context;

/** The fonts of a context, handed out by a FontsProvider. */
public class Fonts {

    private final Context context;

    public Fonts(Context context) {
        this.context = context;
    }
}
