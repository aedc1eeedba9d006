/*
 * Checks Decorations read from App.db() against DecorationsSyncService. Merely creating the
 * service leaves the bundled decorations in the database, while starting it with an intent syncs
 * with the stub server. sync() starts the service and polls its binder until it stops running. The
 * second test deletes a synced frame's image and opens EditPictureActivity. It then expects a
 * sync-service intent with MODE "restore" and an AlertDialog, and running that intent through
 * sync() brings the file back.
 */
package mobi.fenririx.mobile.decorations;

import static mobi.fenririx.mobile.AppTests.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.NewStart;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import stubserver.StubServer;

/** The decorations: bundled ones at once, the server's newer ones by sync, damaged ones restored by the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecorationsTest {
    @Rule
    public final NewStart newStart = new NewStart();

    private Application app;
    private Decorations decorations;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        decorations = new Decorations(App.db());
    }

    private DecorationsSyncService.Binder sync(Intent intent) throws Exception {
        ServiceController<DecorationsSyncService> service = Robolectric.buildService(DecorationsSyncService.class, intent)
                .create().startCommand(0, 1);
        // The binder comes from the same service instance that was started, so its isRunning and
        // isFailed reflect that start.
        final DecorationsSyncService.Binder binder = (DecorationsSyncService.Binder) service.get().onBind(intent);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !binder.isRunning();
            }
        });
        return binder;
    }

    /**
     * Up to 200 rounds of 25 ms (about 5 s), idling the main looper before each sleep; the final
     * assert fails the test if the condition never held.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    @Test
    public void syncAddsTheServersNewerDecorationsToTheBundledOnes() throws Exception {
        // The service is only created, not started: 11 bundled decorations are present and frame
        // 106 needs a login.
        Robolectric.buildService(DecorationsSyncService.class).create();
        assertEquals(11, decorations.getAll().size());
        assertTrue(decorations.getFrames().get(106).logInToUnlock);

        assertTrue(!sync(new Intent(app, DecorationsSyncService.class)).isFailed());
        // Version 1, effect 4's colour matrix and frame 107's image file all come from the
        // server's sync.
        assertEquals(1, decorations.getVersion(app));
        assertTrue(decorations.getEffects().get(4).colorMatrix() != null);
        assertTrue(new File(decorations.getFrames().get(107).image).exists());
    }

    @Test
    public void editorRestoresDamagedDecorations() throws Exception {
        // Synced first so that frame 107 has an image file on disk to delete.
        sync(new Intent(app, DecorationsSyncService.class));
        File picture = new File(decorations.getFrames().get(107).image);
        assertTrue(picture.delete());

        CardData card = new CardData();
        card.source = Uri.parse("/no/such/picture.jpg");
        Intent edit = new Intent(app, EditPictureActivity.class).putExtra("card_data", card).putExtra("origin", 1);
        Robolectric.buildActivity(EditPictureActivity.class, edit).setup();
        // startedService passes over other services, and this loop also skips sync-service intents
        // without a MODE extra until the one carrying it appears.
        Intent restore = startedService(app, DecorationsSyncService.class);
        while (restore.getStringExtra("MODE") == null) {
            restore = startedService(app, DecorationsSyncService.class);
        }
        assertEquals("restore", restore.getStringExtra("MODE"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // The same restore intent is run through sync(), which must write the deleted frame image
        // again.
        sync(restore);
        assertTrue(picture.exists());
    }
}
