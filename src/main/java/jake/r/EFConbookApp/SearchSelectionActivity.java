/*
 * Search screen that looks up dealers or events in the data MenuActivity stored, then opens a list
 * activity with the matches. The radio buttons choose the kind of search and mirror their label
 * into searchTypeTextView, and the search button passes the typed query to performSearch.
 * performSearch shows the shared progressDialog and starts the matching AsyncTask. That task's
 * doInBackground reads the stored file into a string and hands it to a GenericSeeker. Its
 * onPostExecute dismisses the dialog and starts the list activity with the result as an extra.
 */
package jake.r.EFConbookApp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import jake.r.EFConbookApp.model.Artist;
import jake.r.EFConbookApp.model.Dealer;
import jake.r.EFConbookApp.model.Event;
import jake.r.EFConbookApp.services.ArtistSeeker;
import jake.r.EFConbookApp.services.DealerSeeker;
import jake.r.EFConbookApp.services.EventSeeker;
import jake.r.EFConbookApp.services.GenericSeeker;
import jake.r.EFConbookApp.util.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

public class SearchSelectionActivity extends Activity {
	
	/**
	 * Must match the file names MenuActivity writes into private storage, or the searches find no
	 * data.
	 */
	private static final String CSV_DATA_URL = "csvdata.csv";
	private static final String XML_DATA_URL = "data.xml";
	private static final String EMPTY_STRING = "";
	
	private EditText searchEditText;
	private RadioButton dealersSearchRadioButton;
	private RadioButton eventsSearchRadioButton;
	private RadioGroup searchRadioGroup;
	private TextView searchTypeTextView;
	private Button searchButton;
	
	/**
	 * Each seeker is given the full stored file text plus the query and returns the matching
	 * items; the artist seeker is used only by PerformArtistSearchTask.
	 */
	private GenericSeeker<Artist> artistSeeker = new ArtistSeeker();
	private GenericSeeker<Dealer> dealerSeeker = new DealerSeeker();
	private GenericSeeker<Event> eventSeeker = new EventSeeker();
	
	private ProgressDialog progressDialog;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        // Must run right after setContentView, since the view fields stay null until then and the
        // listener setup below uses them.
        findAllViewsById();
        
        dealersSearchRadioButton.setOnClickListener(radioButtonListener);
		eventsSearchRadioButton.setOnClickListener(radioButtonListener);
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String query = searchEditText.getText().toString();
				performSearch(query);
			}
		});
		
		// R.string.search serves as placeholder text that is cleared on focus and restored when
		// the box is left empty.
		searchEditText.setOnFocusChangeListener(
				new DftTextOnFocusListener(getString(R.string.search)));
		
		// The radio listener fires only on user clicks, so the label is set once here from
		// whichever button the layout checks initially.
		int id = searchRadioGroup.getCheckedRadioButtonId();
		RadioButton checkedRadioButton = (RadioButton) findViewById(id);
		searchTypeTextView.setText(checkedRadioButton.getText());
	}
	
	private void findAllViewsById() {
		searchEditText = (EditText) findViewById(R.id.search_edit_text);
		
		dealersSearchRadioButton = (RadioButton) 
									findViewById(R.id.dealers_search_radio_button);
		eventsSearchRadioButton = (RadioButton) 
									findViewById(R.id.events_search_radio_button);
		
		searchRadioGroup = (RadioGroup) findViewById(R.id.search_radio_group);
		
		searchTypeTextView = (TextView) findViewById(R.id.search_type_text_view);
		
		searchButton = (Button) findViewById(R.id.search_button);
	}
	
	private void performSearch(String query) {
		// Only the XML file's presence gates both kinds of search. The event search then reads the
		// CSV file inside its own task.
		boolean dataAvailable = Arrays.asList(fileList()).contains(XML_DATA_URL);
		
		if(dataAvailable) {
	    	progressDialog = ProgressDialog.show(this, "Please wait...",
		    		"Retrieving data...", true,true);
	    	
	    	if(dealersSearchRadioButton.isChecked()) {
	    		final PerformDealerSearchTask task = new PerformDealerSearchTask();
	    		task.execute(query);
	    		// The cancel listener refers to this task, so cancelling the dialog stops this
	    		// search and not another.
	    		progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(task));
	    	} else if(eventsSearchRadioButton.isChecked()) {
	    		final PerformEventSearchTask task = new PerformEventSearchTask();
	    		task.execute(query);
	    		progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(task));
	    	}
	    	
	    	
		}
		else {
			longToast("No local data! Make sure you update your data first.");
		}
	}
	
	/**
	 * Example: with default text "Search", focusing a box that shows exactly "Search" empties it,
	 * and leaving an empty box puts "Search" back. Text typed by the user that equals the default
	 * is also cleared on the next focus.
	 */
	private class DftTextOnFocusListener implements View.OnFocusChangeListener {
		private String defaultText;
		
		public DftTextOnFocusListener(String defaultText)
		{
			this.defaultText = defaultText;
		}
		
		public void onFocusChange(View v, boolean hasFocus) {
			if(v instanceof EditText) {
				EditText focusedEditText = (EditText) v;
				if(hasFocus) {
					if(focusedEditText.getText().toString().equals(defaultText)) {
						focusedEditText.setText(EMPTY_STRING);
					}
				}
				else {
					if(focusedEditText.getText().toString().equals(EMPTY_STRING)) {
						focusedEditText.setText(defaultText);
					}
				}
			}
		}
	}
	
	/**
	 * Shared by both radio buttons; it copies the clicked button's label into searchTypeTextView.
	 */
	private View.OnClickListener radioButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			RadioButton radioButton = (RadioButton)v;
			searchTypeTextView.setText(radioButton.getText());
		}
	};
	
	public void longToast(CharSequence message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Reads the whole XML file through a 1024-char buffer using the platform default charset.
	 * Returns null if the file is absent or an IOException occurs.
	 */
	private String localXmlData() {
    	if(!Arrays.asList(fileList()).contains(XML_DATA_URL)) {
			return null;
		}
    	
    	String data = null;
    		
	    	try {
	    		FileInputStream fis = openFileInput(XML_DATA_URL);
	    		if(fis != null) {
	    			Writer writer = new StringWriter();
	
	    			char[] buffer = new char[1024];
	    			Reader reader = new BufferedReader(new InputStreamReader(fis));
	    			int n;
	    			while ((n = reader.read(buffer)) != -1) {
	    				writer.write(buffer, 0, n);
	    			}
	    			fis.close();
	
	    			data = writer.toString();
	    		}
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
    	
	    	return data;
    }
	
	/**
	 * Same read as localXmlData, but for the CSV file that event searches use.
	 */
	private String localCsvData() {
    	if(!Arrays.asList(fileList()).contains(CSV_DATA_URL)) {
			return null;
		}
    	
    	String data = null;
    		
	    	try {
	    		FileInputStream fis = openFileInput(CSV_DATA_URL);
	    		if(fis != null) {
	    			Writer writer = new StringWriter();
	
	    			char[] buffer = new char[1024];
	    			Reader reader = new BufferedReader(new InputStreamReader(fis));
	    			int n;
	    			while ((n = reader.read(buffer)) != -1) {
	    				writer.write(buffer, 0, n);
	    			}
	    			fis.close();
	
	    			data = writer.toString();
	    		}
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
    	
	    	return data;
    }
	
	/**
	 * Searches the XML data for artists and opens ArtistsListActivity with them under the
	 * "artists" key. If the file is missing, result stays null and null is still passed as the
	 * extra.
	 */
	private class PerformArtistSearchTask extends AsyncTask<String, Void, ArrayList<Artist>> {
			
			@Override
		    protected ArrayList<Artist> doInBackground(String... query) {
				ArrayList<Artist> result = null;

				String data = localXmlData();

				if (data!=null) {
					result = artistSeeker.find(data, query[0]);
				}

		        return result;
			}
			
		    @Override
		    protected void onPostExecute(final ArrayList<Artist> result) {        
		        runOnUiThread(new Runnable() {
			        public void run() {
			        	if(progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
				        
				        Intent artistsListIntent = 
							new Intent(SearchSelectionActivity.this, ArtistsListActivity.class);
						 
						artistsListIntent.putExtra("artists", result);
							
						startActivity(artistsListIntent);	
			        }
		        });	        
		    }
		}	
	
	/**
	 * Reading and matching run on a background thread. When Utils.isMissing rejects the data, the
	 * seeker is skipped and DealersListActivity receives a null "dealers" extra.
	 */
	private class PerformDealerSearchTask extends AsyncTask<String, Void, ArrayList<Dealer>> {
		
		@Override
	    protected ArrayList<Dealer> doInBackground(String... query) {
			ArrayList<Dealer> result = null;

			String data = localXmlData();

			if (!Utils.isMissing(data)) {
				result = dealerSeeker.find(data, query[0]);
			}

	        return result;
		}
		
	    @Override
	    protected void onPostExecute(final ArrayList<Dealer> result) {        
	        runOnUiThread(new Runnable() {
		        public void run() {
		        	if(progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
			        
			        Intent dealersListIntent = 
						new Intent(SearchSelectionActivity.this, DealersListActivity.class);
					 
					dealersListIntent.putExtra("dealers", result);
						
					startActivity(dealersListIntent);
		        }
	        });	        
	    }
	}
		
	/**
	 * Event search reads the CSV file rather than the XML one. EventsListActivity receives a null
	 * "events" extra when Utils.isMissing rejects that data.
	 */
	private class PerformEventSearchTask extends AsyncTask<String, Void, ArrayList<Event>> {
		
		@Override
	    protected ArrayList<Event> doInBackground(String... query) {
			ArrayList<Event> result = null;

			String data = localCsvData();

			if (!Utils.isMissing(data)) {
				result = eventSeeker.find(data, query[0]);
			}

	        return result;
		}
		
	    @Override
	    protected void onPostExecute(final ArrayList<Event> result) {        
	        runOnUiThread(new Runnable() {
		        public void run() {
		        	if(progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
			        
			        Intent eventsListIntent = 
						new Intent(SearchSelectionActivity.this, EventsListActivity.class);
					 
					eventsListIntent.putExtra("events", result);
						
					startActivity(eventsListIntent);
		        }
	        });	        
	    }
	}
	
	/**
	 * Same cancel bridge as in MenuActivity. The cancelable dialog interrupts the running search
	 * task, whose onPostExecute is then not called, so no list activity opens.
	 */
	private class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener
    {
    	private AsyncTask<?, ?, ?> task;

    	public CancelTaskOnCancelListener(AsyncTask<?, ?, ?> task)
    	{
    		this.task = task;
    	}

    	public void onCancel(DialogInterface dialog)
    	{
    		if(task != null)
    		{
    			task.cancel(true);
    		}

    	}
    }
}
