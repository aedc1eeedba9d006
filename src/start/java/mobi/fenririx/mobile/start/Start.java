/*
 * launch runs the whole start in order. It makes sure stubserver.StubServer is running, builds the
 * launcher activity from the launch intent, and calls settle so background loads land before
 * anything is read. It then measures and lays out the window at display size and prints the top
 * bar, the pager page on screen (through describe) and any activities started on top. Last, it
 * draws the window into a bitmap. describe walks the view tree recursively, and name turns view
 * ids into resource names.
 */
package mobi.fenririx.mobile.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (README "Start"): starts the stand-in server, then runs the app in Robolectric, its host, as
 * the manifest says: the Application, then the launcher activity, launched by the launcher's intent (action MAIN,
 * category LAUNCHER, a fresh start). It prints what the first screen shows and writes a PNG of the window to the
 * file named by -Dstart.png. Robolectric only runs inside its JUnit runner, so main() hands this class to JUnit;
 * it checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // Running the class through JUnitCore applies the Robolectric runner named in @RunWith;
        // each failure's trace is printed, and the exit status is then 1.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        stubserver.StubServer.ensureStarted();

        Context context = RuntimeEnvironment.getApplication();
        // The manifest's MAIN/LAUNCHER entry decides the intent, so the activity class is read
        // from the intent's component instead of being named here.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, as a fresh launch would.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        settle();

        View window = activity.getWindow().getDecorView();
        // Under the @Config qualifiers, 360dp wide at xhdpi (2 px per dp) gives 720 px, and 640dp
        // high gives 1280 px.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // Measured and laid out by hand with EXACTLY specs, so every view has its final size and
        // position before it is read or drawn.
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, width, height);

        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Screen: " + launcher.getName());
        ViewGroup topBar = (ViewGroup) activity.findViewById(id(context, "topBar"));
        StringBuilder buttons = new StringBuilder();
        String selected = null;
        // Every child of topBar must be a TextView, or the cast throws. For example, three buttons
        // with the second one selected print as A | [B] | C.
        for (int i = 0; i < topBar.getChildCount(); i++) {
            TextView button = (TextView) topBar.getChildAt(i);
            String word = button.getText().toString();
            if (button.isSelected()) {
                selected = word;
            }
            buttons.append(i == 0 ? "" : " | ").append(button.isSelected() ? "[" + word + "]" : word);
        }
        System.out.println("Top bar: " + buttons);
        ViewPager pager = (ViewPager) activity.findViewById(id(context, "content"));
        // selected stays null, and prints as null, when no button is selected; getCurrentItem
        // counts from zero, so the first page shows as 1 of n.
        System.out.println("Page: " + selected + " (" + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount() + "), showing:");
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The pager also keeps neighbouring pages as children; only the one whose left edge
            // equals the scroll position is the page on screen.
            if (page.getLeft() == pager.getScrollX()) {
                List<String> lines = new ArrayList<String>();
                describe(page, "  ", lines);
                for (String line : lines) {
                    System.out.println(line);
                }
            }
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Drains, in order, every intent the activity started, until getNextStartedActivity
        // returns null.
        while (next != null) {
            System.out.println("Started over it: " + next.getComponent().getClassName());
            next = shadowOf(activity).getNextStartedActivity();
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Without -Dstart.png the picture goes to start-screen.png in the working directory.
        File png = new File(System.getProperty("start.png", "start-screen.png"));
        OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture of the window (" + width + "x" + height + "): " + png.getAbsolutePath());
    }

    /**
     * Lets the app's background loads finish and their results reach the main thread.
     */
    private static void settle() throws InterruptedException {
        // About six seconds in all: 60 rounds of running whatever is queued on the main looper,
        // each followed by a 100 ms sleep that lets worker threads post more.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * One line per visible list (with its rows), text and picture outside lists.
     */
    private static void describe(View view, String indent, List<String> lines) {
        // A hidden or gone view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Tested before ViewGroup because an AdapterView is also a ViewGroup and must be reported
        // as a list, not walked as a plain group.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            lines.add(indent + "list [" + name(view) + "], " + list.getCount() + " rows; on screen:");
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> row = new ArrayList<String>();
                // Each row on screen is described separately, with no indent, and its parts are
                // joined with commas into one line.
                describe(list.getChildAt(i), "", row);
                // getFirstVisiblePosition turns the child index into the adapter position, so a
                // list scrolled to row 5 labels its first child as row 5.
                lines.add(indent + "  row " + (list.getFirstVisiblePosition() + i) + ": " + (row.isEmpty() ? "(empty)" : String.join(", ", row)));
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                lines.add(indent + "\"" + text + "\"");
            }
        } else if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            // A picture still loading is a BitmapDrawable without a bitmap.
            if (drawable != null && !(drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == null)) {
                lines.add(indent + "picture " + name(view));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), indent, lines);
            }
        }
    }

    private static String name(View view) {
        // A view without an id yields an empty name, so such a list prints as list [].
        return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
    }
}
