package jake.r.EFConbookApp;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import jake.r.EFConbookApp.io.FlushedInputStream;
import jake.r.EFConbookApp.model.Event;
import jake.r.EFConbookApp.services.HttpRetriever;
import jake.r.EFConbookApp.ui.EventsAdapter;
import jake.r.EFConbookApp.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

/**
 * Lists events from the "events" extra, sorted by name or starting time. Long-pressing a row opens
 * a context menu to change the sort.
 */
public class EventsListActivity extends ListActivity {

	private static final String BASE_URL = "http://www.conbook.example/";

	private ArrayList<Event> eventsList = new ArrayList<Event>();
	private EventsAdapter eventsAdapter;
	private ProgressDialog progressDialog;
	private ImageView imageView;
	private Event lastSelectedEvent;

	HttpRetriever httpRetriever = new HttpRetriever();
	
	// 0 = sort by name, 1 = sort by starting time
	private int sortingMode = 0;

	/**
	 * Context menu ids, also the sortingMode values that sortBy takes.
	 */
	private static final int ITEM_SORT_NAME = 0;
	private static final int ITEM_SORT_STARTINGTIME = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.events_layout);

		// See if we had an instance already, for example after screen
		// orientation changed.
		@SuppressWarnings("unchecked")
		ArrayList<Event> last = (ArrayList<Event>) getLastNonConfigurationInstance();
		// onRetainNonConfigurationInstance returns the event list and onSaveInstanceState the sort
		// mode, so a rotation shows the old list in a new adapter.
		eventsAdapter = new EventsAdapter(this, R.layout.event_data_row,
				eventsList);
		if (last != null) {
			// If an instance is alive then extract data from it.
			eventsList = last;
			sortingMode = savedInstanceState.getInt("sortingMode");
		} else {
			// If no previous instance is found then used data sent in the
			// intent
			// A missing extra leaves eventsList null, which the check below handles.
			@SuppressWarnings("unchecked")
			ArrayList<Event> outputEvents = (ArrayList<Event>) getIntent()
					.getSerializableExtra("events");
			eventsList = outputEvents;
		}
		
		setListAdapter(eventsAdapter);

		if (eventsList != null && !eventsList.isEmpty()) {
			// Sorts by name, or by the saved sort mode after a rotation. It also copies
			// the sorted list into the adapter.
			sortBy(sortingMode);
		} else {
			// 'No events found' message and go back to previous
			// screen.
			longToast("No events found.");
			// finish() only schedules the close; the listeners below are still registered.
			finish();
		}

	      // Remember the long-pressed event before the context menu opens.
	      getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	      {
	          public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
	          {
	              // Returning false lets the long press go on to open the context menu registered
	              // below.
	              if (position != -1) {
			    lastSelectedEvent = eventsAdapter.getItem(position);
                      }
	              return false;
	          }});
		
		eventsAdapter.notifyDataSetChanged();
		
		// Context menu for longclick
		registerForContextMenu(getListView());
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return eventsList;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("sortingMode", sortingMode);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids are the sort constants so onContextItemSelected can switch on them.
		menu.add(0,ITEM_SORT_NAME,0,"Sort by name");
		menu.add(0,ITEM_SORT_STARTINGTIME,0,"Sort by starting time");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
			case ITEM_SORT_NAME:
				sortBy(ITEM_SORT_NAME);
				return true;
			case ITEM_SORT_STARTINGTIME:
				sortBy(ITEM_SORT_STARTINGTIME);
				return true;
		}
		return false;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Event event = eventsAdapter.getItem(position);
		// Remembered as the event the dialog was opened for.
		lastSelectedEvent = event;
		showEventDescriptionDialog(event.name, event.description);
	}

	/**
	 * Shows the big image of the event in a dialog.
	 */
	private void viewBigImage(Event selectedEvent) {

		// A null argument falls back to the list selection; with neither, a toast is shown and
		// nothing opens.
		if (selectedEvent == null) {
			selectedEvent = retrieveSelectedEvent();
		}

		if (selectedEvent == null) {
			longToast(getString(R.string.no_event_selected));
			return;
		}

		// If we got here then a event is selected.

		String imageUrl = selectedEvent.retrieveBigImage();

		if (Utils.isMissing(imageUrl)) {
			longToast(getString(R.string.no_event_big_image_found));
			return;
		}

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.big_image_layout);

		Button closeDialogButton = (Button) dialog
				.findViewById(R.id.close_big_image_dialog_button);

		imageView = (ImageView) dialog.findViewById(R.id.image_view);

		// Listener for button Close. Close big image dialog.
		closeDialogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		// The task starts before progressDialog is assigned. onPostExecute runs on the UI thread
		// only after this method returns.
		ImageDownloaderTask task = new ImageDownloaderTask();
		task.execute(imageUrl);

		dialog.show();

		// Cancelling the progress dialog cancels the task, so onPostExecute is skipped.
		progressDialog = ProgressDialog.show(this, "Please wait...",
				"Retrieving data...", true, true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});

	}

	/**
	 * Opens the EF website in the web browser.
	 */
	private void visitEFEventPage(Event selectedEvent) {

		if (selectedEvent == null) {
			selectedEvent = retrieveSelectedEvent();
		}

		if (selectedEvent == null) {
			longToast(getString(R.string.no_event_selected));
			return;
		}

		// If we got here then an event is selected.

		String eventId = selectedEvent.id;

		if (Utils.isMissing(eventId)) {
			longToast(getString(R.string.no_event_id_found));
			return;
		}

		// If we got here then an id has been found.

		// Launch the web browser with the URL.
		Uri eventLink = Uri.parse(BASE_URL);
		Intent efEventIntent = new Intent(Intent.ACTION_VIEW, eventLink);
		startActivity(efEventIntent);
	}

	/**
	 * Shows the location of the event on the map.
	 */
	private void findEventLocation(Event selectedEvent) {

		if (selectedEvent == null) {
			selectedEvent = retrieveSelectedEvent();
		}

		if (selectedEvent == null) {
			longToast(getString(R.string.no_event_selected));
			return;
		}

		// If we got here then a event is selected.

		final Event event = selectedEvent;

		if (event.locationCoords == null || event.mapName == null) {
			longToast(getString(R.string.no_event_location_found));
			return;
		}

		// If we got here then a location has been found.

		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Intent LocationViewerIntent = new Intent(
						EventsListActivity.this, LocationViewerActivity.class);
				LocationViewerIntent.putExtra("coords", event.locationCoords);
				LocationViewerIntent.putExtra("mapname", event.mapName);
				startActivity(LocationViewerIntent);
			}
		});
	}

	/**
	 * Shows a dialog with the event description rendered as HTML.
	 */
	private void showEventDescriptionDialog(String title, String description) {
		
		final Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.event_description_dialog);

		dialog.setTitle(title);

		// If the template asset can't be read, loadHTML returns an empty string.
		String htmlPage = loadHTML(description);

		if (Utils.isMissing(htmlPage)) {
			longToast("Description not found.");
			dialog.dismiss();
		}

		WebView webView = (WebView) dialog.findViewById(R.id.event_description_web_view);
		WebSettings wvs = webView.getSettings();
		// SINGLE_COLUMN fits the description to the dialog width.
		wvs.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		
		try {
			webView.loadDataWithBaseURL("fake://seeJavaDocForExplanation/", htmlPage, "text/html", "UTF-8", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		final Button closeButton = (Button) dialog.findViewById(R.id.event_description_close_button);

		// Listener for button Close. Close the details dialog.
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		// Must follow setContentView. It makes the dialog full width, with height following
		// content.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		dialog.show();

	}
	
    /**
     * Puts description, unescaped, at every "<!-- DESCRIPTION -->" marker in the description.html
     * asset. description must not be null, because String.replace throws on a null replacement.
     */
    public String loadHTML(String description) {
		String input = "";
		AssetManager assetManager = getAssets();
		InputStream ins = null;

		try {
			ins = assetManager.open("description.html");
			input = convertStreamToString(ins);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String target = "<!-- DESCRIPTION -->";

		return input.replace(target, description);
	}

	public String convertStreamToString(InputStream is) {
		Scanner scan = new Scanner(is);
		// "\\A" matches only at the start, so next() returns the whole stream. An empty stream
		// throws NoSuchElementException, which the callers catch and print.
		scan.useDelimiter("\\A");
		return scan.next();
	}
	
	/**
	 * 
	 * @return The event selected in the list (can be null).
	 */
	private Event retrieveSelectedEvent() {

		Event selectedEvent;

		int position = getSelectedItemPosition();
		if (position == AdapterView.INVALID_POSITION) {
			selectedEvent = null;
		} else {
			selectedEvent = eventsAdapter.getItem(position);
		}

		return selectedEvent;
	}

	private void longToast(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void sortBy(int sortingMode) {
		this.sortingMode = sortingMode;
		
		// Any other mode is stored and refilled without sorting.
		if( sortingMode == ITEM_SORT_NAME )
			Collections.sort(eventsList,Event.NAME_ALPHABETICALLY);
		if( sortingMode == ITEM_SORT_STARTINGTIME )
			Collections.sort(eventsList,Event.STARTING_TIME_INCREASING);
		
	    eventsAdapter.notifyDataSetChanged();
		// Cleared and refilled so the adapter shows eventsList in its new order.
		eventsAdapter.clear();
		for (int i = 0; i < eventsList.size(); i++) {
			eventsAdapter.add(eventsList.get(i));
		}
			
	}

	private class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {

			String url = params[0];
			InputStream is = httpRetriever.retrieveStream(url);

			Bitmap bitmap = (is == null) ? null : BitmapFactory
					.decodeStream(new FlushedInputStream(is));

			return bitmap;

		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					if (result != null) {
						imageView.setImageBitmap(result);
					}
				}
			});
		}
	}
}
