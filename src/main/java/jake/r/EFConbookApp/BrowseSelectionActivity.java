/*
 * Lets the user browse dealers or events from data files kept in the app's private storage. Each
 * button calls performSearch, which checks for the XML file, shows a cancelable spinner and starts
 * a background task. The task reads the whole file into a string and hands it to a seeker with an
 * empty query. On completion it dismisses the shared spinner and opens the matching list activity
 * with the result list as a serializable extra. Cancelling the spinner cancels the running task,
 * so no list screen opens.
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

public class BrowseSelectionActivity extends Activity {
    
    /**
     * Selectors passed from the button listeners to performSearch.
     */
    private static final int BROWSE_DEALERS = 1;
    private static final int BROWSE_EVENTS = 2;
    
    private static final String EMPTY_STRING = "";
    /**
     * Names of files in the app's private storage, looked up with fileList and opened with
     * openFileInput.
     */
    private static final String XML_DATA_URL = "data.xml";
    private static final String CSV_DATA_URL = "csvdata.csv";
    
    private GenericSeeker<Artist> artistSeeker = new ArtistSeeker();
    private GenericSeeker<Dealer> dealerSeeker = new DealerSeeker();
    private GenericSeeker<Event> eventSeeker = new EventSeeker();
    
    private Button dealersBrowseButton;
    private Button eventsBrowseButton;
    
    /**
     * Shared by every task: performSearch sets it, and whichever onPostExecute runs dismisses it
     * and sets it back to null.
     */
    private ProgressDialog progressDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.browse_layout);
        
        findAllViewsById();
        
        dealersBrowseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performSearch(BROWSE_DEALERS);
            }
        });
        
        eventsBrowseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performSearch(BROWSE_EVENTS);
            }
        });
    }
    
    private void findAllViewsById() {
        dealersBrowseButton = (Button) findViewById(R.id.dealers_browse_button);
        eventsBrowseButton = (Button) findViewById(R.id.events_browse_button);
    }
    
    /**
     * Links the spinner's cancel event to AsyncTask.cancel(true), which interrupts the worker; a
     * cancelled AsyncTask gets onCancelled instead of onPostExecute, so no list activity is
     * started.
     */
    private class CancelTaskOnCancelListener
            implements DialogInterface.OnCancelListener {
        private AsyncTask<?, ?, ?> task;
        
        public CancelTaskOnCancelListener(AsyncTask<?, ?, ?> task) {
            this.task = task;
        }
        
        public void onCancel(DialogInterface dialog) {
            if (task != null) {
                task.cancel(true);
            }
        }
    }
    
    private void performSearch(int selection) {
        // Only the XML file gates both branches; an event search with no CSV file still runs and
        // passes a null list to EventsListActivity.
        boolean dataAvailable = Arrays.asList(fileList()).contains(XML_DATA_URL);
        
        if (!dataAvailable) {
            longToast("No local data! Make sure you update your data first.");
        } else {
            progressDialog = ProgressDialog.show(this,
                    "Please wait...", "Retrieving data...", true, true);
            
            if (selection == BROWSE_DEALERS) {
                PerformDealerSearchTask searchTask = new PerformDealerSearchTask();
                searchTask.execute(EMPTY_STRING);
                
                progressDialog.setOnCancelListener(
                        new CancelTaskOnCancelListener(searchTask));
            } else if (selection == BROWSE_EVENTS) {
                PerformEventSearchTask searchTask = new PerformEventSearchTask();
                searchTask.execute(EMPTY_STRING);

                progressDialog.setOnCancelListener(
                        new CancelTaskOnCancelListener(searchTask));
            }
        }
    }
    
    /**
     * Same flow as the dealer task, but it tests xmlData only for null and opens
     * ArtistsListActivity under the "artists" key, which that activity reads.
     */
    private class PerformArtistSearchTask 
            extends AsyncTask<String, Void, ArrayList<Artist>> {
        @Override
        protected ArrayList<Artist> doInBackground(String... params) {
            ArrayList<Artist> results = null;
            
            String query = params[0];
            
            String xmlData = localXmlData();
            if (xmlData != null) {
                results = artistSeeker.find(xmlData, query);
            }
            
            return results;
        }
        
        @Override
        protected void onPostExecute(final ArrayList<Artist> result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    
                    Intent intent = 
                        new Intent(BrowseSelectionActivity.this, ArtistsListActivity.class);
                    // A null result is passed on unchanged; ArtistsListActivity then shows its
                    // no-artists toast and finishes.
                    intent.putExtra("artists", result);
                    startActivity(intent);
                }
            });
        }
    }
    
    private class PerformDealerSearchTask
            extends AsyncTask<String, Void, ArrayList<Dealer>> {
        @Override
        protected ArrayList<Dealer> doInBackground(String... params) {
            ArrayList<Dealer> results = null;
            
            String query = params[0];
            
            String xmlData = localXmlData();
            // Utils.isMissing rejects a missing or unreadable file and leaves results null;
            // onPostExecute still passes that null list on.
            if (!Utils.isMissing(xmlData)) {
                results = dealerSeeker.find(xmlData, query);
            }
            
            return results;
        }

        @Override
        protected void onPostExecute(final ArrayList<Dealer> result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    
                    Intent intent = 
                        new Intent(BrowseSelectionActivity.this, DealersListActivity.class);
                    intent.putExtra("dealers", result);
                    startActivity(intent);
                }
            });
        }
    }
    
    /**
     * Reads the CSV file rather than the XML one, then opens EventsListActivity under the "events"
     * key.
     */
    private class PerformEventSearchTask
            extends AsyncTask<String, Void, ArrayList<Event>> {
        @Override
        protected ArrayList<Event> doInBackground(String... params) {
            ArrayList<Event> results = null;
            
            String query = params[0];
            
            String csvData = localCsvData();
            if (!Utils.isMissing(csvData)) {
                results = eventSeeker.find(csvData, query);
            }
            
            return results;
        }
        
        @Override
        protected void onPostExecute(final ArrayList<Event> result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    
                    Intent intent = 
                        new Intent(BrowseSelectionActivity.this, EventsListActivity.class);
                    intent.putExtra("events", result);
                    startActivity(intent);
                }
            });
        }
    }
    
    public void longToast(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Returns the whole file as one string, or null when the file is absent or reading fails. It
     * copies 1024 chars at a time, decoded with InputStreamReader's default charset, until read
     * returns -1.
     */
    private String localXmlData() {
        if (!Arrays.asList(fileList()).contains(XML_DATA_URL)) {
            return null;
        } else {
            try {
                FileInputStream fis = openFileInput(XML_DATA_URL);
                
                if (fis != null) {
                    Writer writer = new StringWriter();
                    Reader reader = new BufferedReader(new InputStreamReader(fis));
                    
                    char[] buffer = new char[1024];
                    int len;
                    
                    while ((len = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, len);
                    }
                    
                    fis.close();
                    
                    return writer.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return null;
    }
    
    /**
     * Same read loop as localXmlData, applied to the CSV file that the event task parses.
     */
    private String localCsvData() {
        if (!Arrays.asList(fileList()).contains(CSV_DATA_URL)) {
            return null;
        } else {
            try {
                FileInputStream fis = openFileInput(CSV_DATA_URL);
                
                if (fis != null) {
                    Writer writer = new StringWriter();
                    Reader reader = new BufferedReader(new InputStreamReader(fis));
                    
                    char[] buffer = new char[1024];
                    int len;
                    
                    while ((len = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, len);
                    }
                    
                    fis.close();
                    
                    return writer.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return null;
    }

}
