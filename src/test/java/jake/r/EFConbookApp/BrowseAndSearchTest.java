/*
 * Robolectric checks of the browse and search screens. Each check writes the data files into the
 * activity's files directory, clicks a button, lets background work finish, and reads which list
 * screen was started and which names its serialized extra carries. A third check clicks with no
 * data files and expects a toast instead of a started screen.
 */
package jake.r.EFConbookApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import jake.r.EFConbookApp.model.Dealer;
import jake.r.EFConbookApp.model.Event;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseAndSearchTest {

	/**
	 * The files are written after setup, so the screens must read them when a button is clicked,
	 * not when the screen is created.
	 */
	private static <T extends Activity> T withData(Class<T> screen) throws Exception {
		T activity = Robolectric.buildActivity(screen).setup().get();
		TestSupport.write(new File(activity.getFilesDir(), "data.xml"), TestSupport.DATA_XML);
		TestSupport.write(new File(activity.getFilesDir(), "csvdata.csv"), TestSupport.CSV);
		return activity;
	}

	/**
	 * Clicks the view, waits for the search task and returns the list that the started screen got.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> clickAndList(Activity activity, int viewId, Class<?> screen)
			throws Exception {
		activity.findViewById(viewId).performClick();
		TestSupport.finishTasks();
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Fails at once if the click started a screen other than the expected one.
		assertEquals(screen.getName(), started.getComponent().getClassName());
		List<String> names = new ArrayList<String>();
		// Only DealersListActivity is read through a dealers extra; every other screen is read as
		// events, so a new list screen needs its own branch here.
		if (screen == DealersListActivity.class) {
			for (Dealer dealer : (ArrayList<Dealer>) started.getSerializableExtra("dealers")) {
				names.add(dealer.name);
			}
		} else {
			for (Event event : (ArrayList<Event>) started.getSerializableExtra("events")) {
				names.add(event.name);
			}
		}
		return names;
	}

	@Test
	public void browseListsEveryDealerAndEveryActiveEvent() throws Exception {
		BrowseSelectionActivity browse = withData(BrowseSelectionActivity.class);

		// Names come in the order of the data, unsorted, and the event list holds only two names,
		// so events the data marks inactive are left out.
		assertEquals(List.of("Paw Prints", "Tail Shop", "Book Nook"),
				clickAndList(browse, R.id.dealers_browse_button, DealersListActivity.class));
		assertEquals(List.of("Opening", "Art show"),
				clickAndList(browse, R.id.events_browse_button, EventsListActivity.class));
	}

	@Test
	public void searchFindsCaseInsensitiveMatchesOfTheChosenType() throws Exception {
		SearchSelectionActivity search = withData(SearchSelectionActivity.class);
		EditText query = (EditText) search.findViewById(R.id.search_edit_text);
		TextView searchType = (TextView) search.findViewById(R.id.search_type_text_view);
		assertEquals("Dealers", searchType.getText().toString());

		// Focus entering the empty field clears the placeholder, and focus leaving restores
		// Search, as the two asserts check.
		query.requestFocus();
		assertEquals("", query.getText().toString());
		search.findViewById(R.id.search_button).requestFocus();
		assertEquals("Search", query.getText().toString());

		// An upper-case query still finds Paw Prints, which shows that matching ignores case.
		query.setText("PRINTS");
		assertEquals(List.of("Paw Prints"),
				clickAndList(search, R.id.search_button, DealersListActivity.class));

		// The radio button changes both the label and which list the same search button searches;
		// the query stays PRINTS, and among events only Art show matches it.
		search.findViewById(R.id.events_search_radio_button).performClick();
		assertEquals("Events", searchType.getText().toString());
		assertEquals(List.of("Art show"),
				clickAndList(search, R.id.search_button, EventsListActivity.class));
	}

	@Test
	public void withoutLocalDataNeitherScreenOpensAList() throws Exception {
		// Neither screen has data files, and both clicks come before finishTasks, so one pass runs
		// both failed searches.
		Activity browse = Robolectric.buildActivity(BrowseSelectionActivity.class).setup().get();
		browse.findViewById(R.id.dealers_browse_button).performClick();
		Activity search = Robolectric.buildActivity(SearchSelectionActivity.class).setup().get();
		search.findViewById(R.id.search_button).performClick();
		TestSupport.finishTasks();

		assertEquals("No local data! Make sure you update your data first.",
				ShadowToast.getTextOfLatestToast());
		// Two toasts, one from each screen, both with the same text.
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(shadowOf(browse).getNextStartedActivity());
		assertNull(shadowOf(search).getNextStartedActivity());
	}
}
