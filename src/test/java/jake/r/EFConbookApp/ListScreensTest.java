/*
 * Robolectric checks of the dealers, events and artists list screens, each launched with a parsed
 * list in its intent extra. A DataServer serves a temporary folder, so each check controls which
 * thumbnail or big-image downloads succeed by writing PNG files there before or during the run.
 * Helpers lay out rows, finish pending tasks, read row texts and bitmaps, and describe started
 * intents. The checks cover row content, item dialogs, menu actions, toasts for missing data,
 * recreation and the thumbnail cache.
 */
package jake.r.EFConbookApp;

import static jake.r.EFConbookApp.TestSupport.DATA_XML;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import jake.r.EFConbookApp.model.Artist;
import jake.r.EFConbookApp.model.Dealer;
import jake.r.EFConbookApp.model.Event;
import jake.r.EFConbookApp.model.Image;
import jake.r.EFConbookApp.services.CsvParser;
import jake.r.EFConbookApp.services.XmlParser;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

	// ArtistsListActivity's menu item ids.
	private static final int VISIT_WEBSITE = 0;
	private static final int VISIT_ARTIST = 1;
	private static final int VIEW_BIG_IMAGE = 2;
	private static final int FIND_TABLE = 3;

	// The adapters' thumbnail cache size.
	private static final int CACHED_THUMBNAILS = 40;

	/**
	 * JUnit creates the folder before each check and deletes it afterwards; the server started in
	 * startServer serves its root.
	 */
	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private DataServer server;

	@Before
	public void startServer() throws Exception {
		server = new DataServer(served.getRoot().toPath());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static <T extends Activity> ActivityController<T> launch(Class<T> screen, String extra,
			Serializable list) {
		// setup drives the activity through create, start and resume, so the list is bound before
		// any check looks at it.
		return Robolectric.buildActivity(screen, new Intent().putExtra(extra, list)).setup();
	}

	/**
	 * Lays out the list's rows and lets their thumbnail downloads finish.
	 */
	private static ListView rowsOf(Activity activity) throws Exception {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Creates the row views so that getChildAt returns them, and finishTasks then lets the
		// downloads those rows started complete.
		shadowOf(list).populateItems();
		TestSupport.finishTasks();
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The texts of a row's views, joined by "|".
	 */
	private static String texts(View row, int... ids) {
		List<String> texts = new ArrayList<String>();
		for (int id : ids) {
			texts.add(text(row, id));
		}
		return String.join("|", texts);
	}

	private static Bitmap bitmap(View view, int id) {
		return ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
	}

	private static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Map intents carry a component and print the short class name, coords and map name, such
		// as .LocationViewerActivity 300,200 ground_floor50p.png; browser intents have none and
		// print the action and URI instead.
		return intent.getComponent() != null ? intent.getComponent().getShortClassName() + " "
				+ ((int[]) intent.getSerializableExtra("coords"))[0] + ","
				+ ((int[]) intent.getSerializableExtra("coords"))[1] + " " + intent.getStringExtra("mapname")
				: intent.getAction() + " " + intent.getData();
	}

	private static void assertToast(Activity activity, int id) {
		assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
	}

	private static ContextMenuBuilder contextMenu(Activity activity) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The menu builder this fills supplies the MenuItems that the checks pass to
		// onContextItemSelected.
		activity.onCreateContextMenu(menu, activity.findViewById(android.R.id.list), null);
		return menu;
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Used only on event lists; any other item type would fail this cast.
			names.add(((Event) list.getAdapter().getItem(i)).name);
		}
		return names;
	}

	@Test
	public void dealersListShowsRowsAndFindsTheDealerOnAMap() throws Exception {
		TestSupport.png(new File(served.getRoot(), "d1_thumb.png"), 2, 2);
		ArrayList<Dealer> dealerList = new XmlParser().parseDealersResponse(DATA_XML);
		// Removing the third dealer's description makes its row, child 2, the one reused below.
		dealerList.get(2).description = null;
		Activity dealers = launch(DealersListActivity.class, "dealers", dealerList).get();
		ListView list = rowsOf(dealers);

		View row = list.getChildAt(0);
		assertEquals("Paw Prints|Location: Hall A|Description: Posters and prints.",
				texts(row, R.id.dealer_name_text_view, R.id.dealer_location_text_view,
						R.id.dealer_description_text_view));
		// The width of 2 matches the 2x2 d1_thumb.png written into the served folder.
		assertEquals(2, bitmap(row, R.id.dealer_thumb_icon).getWidth());
		assertEquals(3, list.getChildCount());
		// The row collapsed for a missing description shows the next dealer's again.
		View recycled = list.getAdapter().getView(0, list.getChildAt(2), list);
		// Binding dealer 0, which has a description, into that row must leave the description view
		// at weight 1.
		assertEquals(1f, ((LinearLayout.LayoutParams) recycled.findViewById(R.id.dealer_description_text_view)
				.getLayoutParams()).weight, 0f);

		shadowOf(list).performItemClick(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Paw Prints", shadowOf(dialog).getTitle());
		assertEquals("Posters and prints.", text(dialog.getWindow().getDecorView(), R.id.dealer_description_text_view));
		dialog.findViewById(R.id.dealer_description_location_button).performClick();
		assertEquals(".LocationViewerActivity 300,200 ground_floor50p.png", started(dealers));
		dialog.findViewById(R.id.dealer_description_close_button).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void eventsListSortsBothWaysAndRendersTheDescription() throws Exception {
		Activity screen = launch(EventsListActivity.class, "events",
				new CsvParser().parseEventsResponse(TestSupport.CSV)).get();
		ListView list = rowsOf(screen);

		View row = list.getChildAt(1);
		// Row 1 and adapter item 1 are the same event, and the expected text uses that event's own
		// dates formatted with toLocaleString, so it holds in any locale or time zone.
		Event opening = (Event) list.getAdapter().getItem(1);
		assertEquals("Opening|Location: Main hall|Starts: " + opening.startingTime.toLocaleString() + "|Ends: "
				+ opening.endingTime.toLocaleString(),
				texts(row, R.id.event_name_text_view, R.id.event_location_text_view,
						R.id.event_startingtime_text_view, R.id.event_endingtime_text_view));
		// The initial order is alphabetical: Art show before Opening.
		assertEquals(List.of("Art show", "Opening"), names(list));

		ContextMenuBuilder menu = contextMenu(screen);
		assertEquals("Sort by starting time", menu.getItem(1).getTitle());
		// Item 1 sorts by starting time and item 0 sorts back; names(list) reads the existing
		// adapter, so the reordering happens in place.
		screen.onContextItemSelected(menu.getItem(1));
		assertEquals(List.of("Opening", "Art show"), names(list));
		screen.onContextItemSelected(menu.getItem(0));
		assertEquals(List.of("Art show", "Opening"), names(list));

		shadowOf(list).performItemClick(1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Opening", shadowOf(dialog).getTitle());
		WebView page = (WebView) dialog.findViewById(R.id.event_description_web_view);
		// Only the body fragment is checked, because the description is loaded as part of a larger
		// HTML page.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<body>\nWelcome to the con.\n</body>"));
	}

	@Test
	public void artistsListShowsRowsBioAndEachMenuAction() throws Exception {
		TestSupport.png(new File(served.getRoot(), "a1_thumb.png"), 2, 2);
		TestSupport.png(new File(served.getRoot(), "a1_big.png"), 8, 6);
		ArtistsListActivity artists = launch(ArtistsListActivity.class, "artists",
				new XmlParser().parseArtistsResponse(DATA_XML)).get();
		ListView list = rowsOf(artists);

		View row = list.getChildAt(0);
		assertEquals("Foxy|Anna Smith|Table: A12|Website: http://art.example/foxy",
				texts(row, R.id.nickname_text_view, R.id.name_text_view, R.id.table_text_view,
						R.id.url_text_view));
		assertEquals(2, bitmap(row, R.id.artist_thumb_icon).getHeight());

		shadowOf(list).performItemClick(0);
		assertEquals("Foxy", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertEquals("Paints foxes.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				R.id.artist_bio_text_view));
		// An empty nickname gives way to the full name.
		shadowOf(list).performItemClick(1);
		assertEquals("Bea Wolf", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		list.setSelection(0);
		// The options menu acts on the selected row, so setSelection(0) picks Foxy. The page it
		// opens differs from the row's website; the empty-id case below toasts for this same item.
		assertTrue(shadowOf(artists).clickMenuItem(VISIT_WEBSITE));
		assertEquals("android.intent.action.VIEW http://www.site.example/gallery/", started(artists));

		ContextMenuBuilder menu = contextMenu(artists);
		assertEquals(artists.getString(R.string.view_big_image), menu.findItem(VIEW_BIG_IMAGE).getTitle());
		// The long-click chooses the row that the following context items act on; the menu built
		// above is reused for them.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		artists.onContextItemSelected(menu.findItem(VISIT_ARTIST));
		assertEquals("android.intent.action.VIEW http://art.example/foxy", started(artists));
		artists.onContextItemSelected(menu.findItem(FIND_TABLE));
		assertEquals(".LocationViewerActivity 120,80 ground_floor50p.png", started(artists));
		artists.onContextItemSelected(menu.findItem(VIEW_BIG_IMAGE));
		TestSupport.finishTasks();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// The image dialog is taken as the second-to-last one shown, not the latest.
		Bitmap big = bitmap(dialogs.get(dialogs.size() - 2).getWindow().getDecorView(), R.id.image_view);
		// 8x6 is the size of a1_big.png, which tells the big image apart from the 2x2 thumbnail.
		assertEquals("8x6", big.getWidth() + "x" + big.getHeight());
	}

	@Test
	public void actionsLackingWhatTheyNeedToast() throws Exception {
		Class<?>[] screens = { DealersListActivity.class, EventsListActivity.class, ArtistsListActivity.class };
		String[] extras = { "dealers", "events", "artists" };
		for (int i = 0; i < screens.length; i++) {
			@SuppressWarnings("unchecked")
			Activity empty = launch((Class<Activity>) screens[i], extras[i], new ArrayList<Object>()).get();
			assertEquals("No " + extras[i] + " found.", ShadowToast.getTextOfLatestToast());
			assertTrue(empty.isFinishing());
		}

		// No thumbnail is served, and the last dealer has no location.
		Activity dealers = launch(DealersListActivity.class, "dealers",
				new XmlParser().parseDealersResponse(DATA_XML)).get();
		ListView dealerRows = rowsOf(dealers);
		// Nothing is written to the served folder here, so the download fails and the icon gets no
		// bitmap.
		assertNull(bitmap(dealerRows.getChildAt(0), R.id.dealer_thumb_icon));
		shadowOf(dealerRows).performItemClick(2);
		ShadowDialog.getLatestDialog().findViewById(R.id.dealer_description_location_button).performClick();
		assertToast(dealers, R.string.no_dealer_location_found);

		ArrayList<Artist> artistList = new XmlParser().parseArtistsResponse(DATA_XML);
		// An empty id, not a null one, is what makes VISIT_WEBSITE toast below.
		artistList.get(0).id = "";
		ArtistsListActivity artists = launch(ArtistsListActivity.class, "artists", artistList).get();
		ListView artistRows = rowsOf(artists);
		// A touch leaves no row selected.
		artistRows.onTouchModeChanged(true);
		shadowOf(artists).clickMenuItem(FIND_TABLE);
		assertToast(artists, R.string.no_artist_selected);

		ContextMenuBuilder menu = contextMenu(artists);
		artistRows.getOnItemLongClickListener().onItemLongClick(artistRows, artistRows.getChildAt(0), 0, 0);
		artists.onContextItemSelected(menu.findItem(VISIT_WEBSITE));
		assertToast(artists, R.string.no_artist_id_found);
		// Row 1 holds the second artist, who lacks a URL, a location and a big image, so each
		// remaining item shows its own toast in turn.
		artistRows.getOnItemLongClickListener().onItemLongClick(artistRows, artistRows.getChildAt(1), 1, 1);
		int[] items = { VISIT_ARTIST, FIND_TABLE, VIEW_BIG_IMAGE };
		int[] toasts = { R.string.no_artist_url_found, R.string.no_artist_location_found,
				R.string.no_artist_big_image_found };
		for (int i = 0; i < items.length; i++) {
			artists.onContextItemSelected(menu.findItem(items[i]));
			assertToast(artists, toasts[i]);
		}
	}

	@Test
	public void recreatedListsKeepTheirItemsAndSortOrderInANewAdapter() throws Exception {
		ActivityController<EventsListActivity> events = launch(EventsListActivity.class, "events",
				new CsvParser().parseEventsResponse(TestSupport.CSV));
		// Sorting by starting time before recreate checks that the order survives; the final
		// assert expects Opening first.
		events.get().sortBy(1);
		ActivityController<?>[] screens = { events,
				launch(DealersListActivity.class, "dealers", new XmlParser().parseDealersResponse(DATA_XML)),
				launch(ArtistsListActivity.class, "artists", new XmlParser().parseArtistsResponse(DATA_XML)) };
		// 2 events, 3 dealers and 2 artists, as in the shared data.
		int[] counts = { 2, 3, 2 };
		for (int i = 0; i < screens.length; i++) {
			screens[i].recreate();
			ListView list = rowsOf((Activity) screens[i].get());
			assertEquals(counts[i], list.getCount());
			// The adapter's context is the new activity, so no adapter tied to the destroyed
			// instance was kept.
			assertSame(screens[i].get(), ((ArrayAdapter<?>) list.getAdapter()).getContext());
		}
		assertEquals(List.of("Opening", "Art show"), names(rowsOf(events.get())));
	}

	private static ArrayList<Image> thumbnail(int i) {
		Image image = new Image();
		image.type = Image.TYPE_THUMB;
		image.size = Image.SIZE_THUMB;
		// The query part gives each item its own URL, and so its own cache entry, while the server
		// answers all of them with the one thumb.png.
		image.url = "http://img.example/thumb.png?" + i;
		return new ArrayList<Image>(List.of(image));
	}

	@Test
	public void thumbnailsAreFetchedOnceShownInTheirOwnRowAndCachedToALimit() throws Exception {
		ArrayList<Dealer> dealers = new ArrayList<Dealer>();
		ArrayList<Event> events = new ArrayList<Event>();
		ArrayList<Artist> artists = new ArrayList<Artist>();
		// <= makes CACHED_THUMBNAILS + 1 items, that is 41, one more than the cache holds.
		for (int i = 0; i <= CACHED_THUMBNAILS; i++) {
			String name = String.format("Item %02d", i);
			Dealer dealer = new Dealer();
			dealer.name = name;
			dealer.imagesList = thumbnail(i);
			dealers.add(dealer);
			Event event = new Event();
			event.name = name;
			event.startingTime = event.endingTime = new Date();
			event.imagesList = thumbnail(i);
			events.add(event);
			Artist artist = new Artist();
			artist.nickName = name;
			artist.imagesList = thumbnail(i);
			artists.add(artist);
		}
		Class<?>[] screens = { DealersListActivity.class, EventsListActivity.class, ArtistsListActivity.class };
		String[] extras = { "dealers", "events", "artists" };
		Serializable[] lists = { dealers, events, artists };
		int[] icons = { R.id.dealer_thumb_icon, R.id.event_thumb_icon, R.id.artist_thumb_icon };
		File thumbnailFile = new File(served.getRoot(), "thumb.png");
		for (int s = 0; s < screens.length; s++) {
			@SuppressWarnings("unchecked")
			Activity screen = launch((Class<Activity>) screens[s], extras[s], lists[s]).get();
			// The shown rows' downloads fail while nothing is served, and do not start again on their own.
			ListView list = (ListView) screen.findViewById(android.R.id.list);
			// The first pass lets the shown rows' downloads fail. After thumb.png is written, two
			// more passes would run any retry, and the null bitmap shows that none ran.
			TestSupport.finishTasks();
			TestSupport.png(thumbnailFile, 2, 2);
			TestSupport.finishTasks();
			TestSupport.finishTasks();
			assertNull(bitmap(list.getChildAt(0), icons[s]));

			// A recycled row shows nothing until its own thumbnail comes, and a late one for an
			// earlier binding does not replace it. The last two items are out of the list's view.
			ListAdapter adapter = list.getAdapter();
			// Position 40 is bound into a fresh row and its download now succeeds.
			View row = adapter.getView(CACHED_THUMBNAILS, null, list);
			TestSupport.finishTasks();
			Bitmap last = bitmap(row, icons[s]);
			// Rebinding the row to 39 must clear 40's image at once.
			adapter.getView(CACHED_THUMBNAILS - 1, row, list);
			assertNull(bitmap(row, icons[s]));
			adapter.getView(CACHED_THUMBNAILS, row, list);
			TestSupport.finishTasks();
			// The same object means 40's bitmap came from the cache, and 39's download, which
			// finished in between, did not overwrite the row now bound to 40.
			assertSame(last, bitmap(row, icons[s]));

			// One thumbnail more than the cache holds leaves one of them out.
			for (int i = 0; i < CACHED_THUMBNAILS - 1; i++) {
				adapter.getView(i, null, list);
			}
			TestSupport.finishTasks();
			int cached = 0;
			for (int i = 0; i <= CACHED_THUMBNAILS; i++) {
				// Rebinding without finishTasks shows only bitmaps already in the cache.
				cached += bitmap(adapter.getView(i, null, list), icons[s]) != null ? 1 : 0;
			}
			// Exactly 40 of the 41 positions find a bitmap, so one entry was evicted.
			assertEquals(CACHED_THUMBNAILS, cached);
			// Removed so that the next screen's first downloads fail again.
			thumbnailFile.delete();
		}
	}
}
