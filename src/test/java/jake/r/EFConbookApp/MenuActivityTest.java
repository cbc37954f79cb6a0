package jake.r.EFConbookApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	@Test
	public void launcherStartsWithoutServerAndOpensEachScreen() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("jake.r.EFConbookApp");
		assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());

		Activity menu = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("Data update failed..."));
		assertTrue(ShadowToast.showedToast("No new data, old data will be used."));
		assertTrue(Arrays.asList(menu.fileList()).isEmpty());

		int[] buttons = { R.id.BrowseButton, R.id.SearchButton, R.id.LocationViewerButton };
		Class<?>[] screens = { BrowseSelectionActivity.class, SearchSelectionActivity.class,
				MapSelectionActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
