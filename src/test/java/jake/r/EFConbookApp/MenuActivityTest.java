/*
 * Robolectric checks of MenuActivity, the launcher screen. On start it reads a served version file
 * and, when the version is new, downloads data.xml and the event CSV into its files directory.
 * Each check writes files into a temporary folder, creates a DataServer on it, starts the activity
 * and idles the main looper, then checks the stored files and the toasts.
 */
package jake.r.EFConbookApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private DataServer server;

	/**
	 * Each check creates its own server, so only the stop is shared.
	 */
	@After
	public void stopServer() {
		server.stop();
	}

	private void serve(String path, String content) throws Exception {
		TestSupport.write(new File(served.getRoot(), path), content);
	}

	private void serveAll(String version) throws Exception {
		// Paths under the server root: version and data under xml/en, and the event list at
		// api/event/list.
		serve("xml/en/version.txt", version);
		serve("xml/en/data.xml", TestSupport.DATA_XML);
		serve("api/event/list", TestSupport.CSV);
	}

	private Activity start(Intent intent) {
		Activity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
		// Runs the update work posted during start, so its files and toasts exist before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	private static String stored(Activity activity, String name) throws Exception {
		return TestSupport.read(new File(activity.getFilesDir(), name));
	}

	@Test
	public void launcherWithNothingServedFailsAndOpensEachScreen() throws Exception {
		// The folder stays empty, so every request fails.
		server = new DataServer(served.getRoot().toPath());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("jake.r.EFConbookApp");
		assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());

		Activity menu = start(launch);
		assertTrue(ShadowToast.showedToast("Data update failed..."));
		assertTrue(ShadowToast.showedToast("No new data, old data will be used."));
		// A failed update stores no data.xml.
		assertFalse(Arrays.asList(menu.fileList()).contains("data.xml"));

		int[] buttons = { R.id.BrowseButton, R.id.SearchButton, R.id.LocationViewerButton };
		Class<?>[] screens = { BrowseSelectionActivity.class, SearchSelectionActivity.class,
				MapSelectionActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void firstStartStoresServedData() throws Exception {
		serveAll("3");
		server = new DataServer(served.getRoot().toPath());

		Activity menu = start(null);
		// With no stored version, 3 counts as new, so all three files are stored.
		assertEquals("3", stored(menu, "version.txt"));
		assertEquals(TestSupport.DATA_XML, stored(menu, "data.xml"));
		assertEquals(TestSupport.CSV, stored(menu, "csvdata.csv"));
		assertTrue(ShadowToast.showedToast("Data updated! Version: 3"));
		assertTrue(ShadowToast.showedToast("Event data updated!"));
	}

	@Test
	public void nextStartDownloadsDataOnlyForAHigherVersion() throws Exception {
		serveAll("3");
		server = new DataServer(served.getRoot().toPath());
		start(null);
		// data.xml changes but the version stays 3, so the next start must keep the old copy.
		serve("xml/en/data.xml", "<conbook/>");
		// Clears the first start's toasts so showedToast sees only the following starts.
		ShadowToast.reset();

		Activity sameVersion = start(null);
		assertEquals(TestSupport.DATA_XML, stored(sameVersion, "data.xml"));
		assertTrue(ShadowToast.showedToast("No new data, old data will be used."));

		// Raising the version alone makes the next start fetch the changed data.xml.
		serve("xml/en/version.txt", "4");
		Activity higherVersion = start(null);
		assertEquals("<conbook/>", stored(higherVersion, "data.xml"));
		assertEquals("4", stored(higherVersion, "version.txt"));
		assertTrue(ShadowToast.showedToast("Data updated! Version: 4"));
	}
}
