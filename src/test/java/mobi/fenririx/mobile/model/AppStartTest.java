package mobi.fenririx.mobile.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Map;

import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.decorations.CardDecoration;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.decorations.Frame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app starts as the manifest says (App); its database takes the bundled decorations, and every
 * start gives them the watermarks of R.raw.patch; a decoration the patch leaves out keeps its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Rule
	public final NewStart newStart = new NewStart();

	@Test
	public void startPatchesTheWatermarksOfStoredDecorations() {
		App app = (App) RuntimeEnvironment.getApplication();
		assertSame(app, App.context());
		Robolectric.buildService(DecorationsSyncService.class).create();

		app.onCreate();

		Decorations decorations = new Decorations(App.db());
		CardDecoration filter = decorations.getFilters().get(7);
		assertEquals(2, filter.watermarkId);
		assertEquals(3, filter.watermarkPos);
		Map<Integer, Frame> frames = decorations.getFrames();
		assertEquals(9, frames.get(104).watermarkId);
		assertEquals(1, frames.get(104).watermarkPos);
		assertEquals(0, frames.get(103).watermarkId);
	}
}
