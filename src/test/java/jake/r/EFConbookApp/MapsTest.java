/*
 * Robolectric checks of the map screens. MapSelectionActivity starts LocationViewerActivity with a
 * map name, and the viewer loads an HTML page into its MyWebView. The page references the map
 * asset and, when coords are given, a paw image placed at them. Each check idles the main looper,
 * then reads the last page passed to loadDataWithBaseURL and the view's scroll offsets.
 */
package jake.r.EFConbookApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import jake.r.EFConbookApp.ui.MyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

	/**
	 * The start of the paw tag; the marker check appends the expected style to it, so a change to
	 * the tag's attributes affects both checks.
	 */
	private static final String PAW = "<img src=\"file:///android_asset/red_paw_small.png\"";

	private static LocationViewerActivity view(Intent intent) {
		LocationViewerActivity viewer = Robolectric.buildActivity(LocationViewerActivity.class, intent)
				.setup().get();
		// Runs work posted to the main thread during setup, such as the page load and scroll,
		// before anything is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		return viewer;
	}

	private static MyWebView mapOf(Activity viewer) {
		return (MyWebView) viewer.findViewById(R.id.location_view);
	}

	private static String page(Activity viewer) {
		return shadowOf(mapOf(viewer)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void eachFloorButtonShowsItsMapWithoutMarker() {
		Activity selection = Robolectric.buildActivity(MapSelectionActivity.class).setup().get();
		int[] buttons = { R.id.ground_floor_button, R.id.upper_floor_button };
		String[] maps = { "ground_floor50p.png", "upper_floor50p.png" };
		for (int i = 0; i < buttons.length; i++) {
			selection.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(selection).getNextStartedActivity();
			assertEquals(LocationViewerActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(maps[i], intent.getStringExtra("mapname"));

			Activity viewer = view(intent);
			assertTrue(page(viewer).contains("file:///android_asset/maps/" + maps[i] + "\""));
			assertFalse(page(viewer).contains(PAW));
			// A sum of 0 shows that a map without coords is not scrolled.
			assertEquals(0, mapOf(viewer).getScrollX() + mapOf(viewer).getScrollY());
		}
	}

	@Test
	public void coordsPlaceThePawAndCentreItInTheView() {
		Activity viewer = view(new Intent().putExtra("mapname", "upper_floor50p.png")
				.putExtra("coords", new int[] { 700, 500 }));

		assertTrue(page(viewer).contains(PAW + " style=\"position: absolute; top: 500; left: 700;\"/>"));
		MyWebView map = mapOf(viewer);
		assertTrue(map.getWidth() > 0 && map.getHeight() > 0);
		// For a 480-pixel-wide view the expected scrollX is 700 - (480 - 30) / 2 = 475, using
		// integer division.
		assertEquals(700 - (map.getWidth() - 30) / 2, map.getScrollX());
		assertEquals(500 - (map.getHeight() - 23) / 2, map.getScrollY());
	}

	@Test
	public void unknownMapToastsAndCloses() {
		// cellar.png is neither floor map, so the viewer shows a toast and finishes.
		Activity viewer = view(new Intent().putExtra("mapname", "cellar.png"));

		assertEquals("Map not found.", ShadowToast.getTextOfLatestToast());
		assertTrue(viewer.isFinishing());
	}
}
