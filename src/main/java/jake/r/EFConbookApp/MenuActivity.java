/*
 * Startup menu that refreshes the locally stored conbook data before offering navigation to the
 * browse, search and map screens. onCreate calls downloadData, which reads the saved version
 * number through localVersion and asks downloadVersion for the remote number via
 * PerformVersionCheckTask. It then runs PerformDataDownloadTask for the XML file and, if no CSV
 * file exists yet, for the event CSV. Each task is started and then awaited with get(), so
 * downloadData returns only after the downloads finish. All steps share the single progressDialog
 * field: each step shows it, hooks it to a CancelTaskOnCancelListener, and clears it before the
 * next step shows its own.
 */
package jake.r.EFConbookApp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import jake.r.EFConbookApp.services.HttpRetriever;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

public class MenuActivity extends Activity {

	/**
	 * These names serve twice: as file names in the app's private storage and, for the XML and
	 * version files, as paths appended to BASE_URL.
	 */
	private static final String CSV_DATA_URL = "csvdata.csv";
	private static final String XML_DATA_URL = "data.xml";
	private static final String VERSION_URL = "version.txt";
	private static final String BASE_URL = "http://conbook-data.example/xml/en/";
	private static final String API_URL = "http://eurofurence172011.sched.org/api/event/list?api_key=YOUR_API_KEY&format=CSV";
	public static final boolean usingCSV = true;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // downloadData waits for its tasks to finish, so the buttons below are wired only after
        // the data check. The dismissal right after it covers any dialog a step left showing.
        downloadData();
   		if(progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
        
        Button BrowseButton = (Button) findViewById(R.id.BrowseButton);
        BrowseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent BrowseIntent = new Intent(MenuActivity.this, BrowseSelectionActivity.class);
				startActivity(BrowseIntent);
			}
		});
        
        Button SearchButton = (Button) findViewById(R.id.SearchButton);
        SearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent SearchIntent = new Intent(MenuActivity.this, SearchSelectionActivity.class);
				startActivity(SearchIntent);
			}
		});
        
        Button LocationViewerButton = (Button) findViewById(R.id.LocationViewerButton);
        LocationViewerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent LocationViewerIntent = new Intent(MenuActivity.this, MapSelectionActivity.class);
				startActivity(LocationViewerIntent);
			}
		});
        
    }
    
    private void downloadData() {
    	// Each flag tests presence in the app's private file list; a missing file forces a
    	// download regardless of the version numbers.
    	boolean versionAvailable = Arrays.asList(fileList()).contains(VERSION_URL);
    	boolean xmlDataAvailable = Arrays.asList(fileList()).contains(XML_DATA_URL);
    	boolean csvDataAvailable = Arrays.asList(fileList()).contains(CSV_DATA_URL);
    	
    	// -1 marks that there is no local version, so any successfully fetched remote version of 0
    	// or more compares as newer.
    	Integer oldVersionNumber = -1;
    	if(versionAvailable) {
    		oldVersionNumber = localVersion();
    	}
    	
    	Integer newestVersionNumber = downloadVersion(oldVersionNumber);
    	
    	boolean newDataDownloaded = false;
    	
    	// Worked example: local 3 and remote 4 give 4 > 3, so the data is downloaded. A failed
    	// remote fetch yields -1, which never beats a local version, but a missing version or XML
    	// file still triggers the download.
    	if(newestVersionNumber > oldVersionNumber || !versionAvailable || !xmlDataAvailable) {
    		// The last argument makes the dialog cancelable, so backing out of it cancels the task
    		// through the listener attached below.
    		progressDialog = ProgressDialog.show(this, "Please wait...", "Retrieving data...", true,true);
    		
    		final PerformDataDownloadTask task = new PerformDataDownloadTask();
        	task.execute(BASE_URL + XML_DATA_URL);
        	progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(task));
	    	
	        try {
	    		// get() waits for the background result. If the task was cancelled it throws
	    		// instead, and the catch below absorbs that, leaving the version file unchanged.
	    		if( task.get() ) {
	    			Log.v(getClass().getSimpleName(), "Writing xml to internal storage.");
					// The version file is written only after the XML file was stored, so a failed
					// download keeps the old number and the next start retries.
					FileOutputStream fos = openFileOutput(VERSION_URL, Context.MODE_PRIVATE);
		            try {
		            	fos.write(newestVersionNumber.toString().getBytes());
		            } finally {
		            	fos.close();
		            }
		            newDataDownloaded = true;
		            longToast("Data updated! Version: " + newestVersionNumber.toString());
	    		} else {
	    			longToast("Data update failed...");
	    		}
	        } catch (Exception e) {
	            e.printStackTrace();
	    	}
    	}
    	
		if(progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
		
		// Event CSV is fetched only when no copy exists. It is not tied to the version number, so
		// once stored it is not refreshed here.
		if(!csvDataAvailable) {
			progressDialog = ProgressDialog.show(this, "Please wait...", "Retrieving event data...", true,true);
					
			final PerformDataDownloadTask task = new PerformDataDownloadTask();
	     	// PerformDataDownloadTask picks the output file by URL suffix; this URL does not end
	     	// in .xml, so the data lands in the CSV file.
	     	task.execute(API_URL);
	     	progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(task));
	    	
	         try {
	     		if( task.get() ) {
	     			Log.v(getClass().getSimpleName(), "Writing csv to internal storage.");
	     			longToast("Event data updated!");
	     			newDataDownloaded = true;
	     		} else {
	     			longToast("Event data update failed...");
	     		}
	         } catch (Exception e) {
	             e.printStackTrace();
	     	}
		}
    	
        if(progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
        
    	if(!newDataDownloaded) {
    		longToast("No new data, old data will be used.");
    	}
    }
    
    /**
     * Runs PerformVersionCheckTask and waits for it. Any exception from get(), including
     * cancellation through the dialog, is reported as -1.
     */
    private Integer downloadVersion(Integer oldVersionNumber) {
    	progressDialog = ProgressDialog.show(this, "Please wait...", "Retrieving data...", true,true);
		
    	final PerformVersionCheckTask task = new PerformVersionCheckTask();
    	task.execute(oldVersionNumber);
    	progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(task));
    	
        Integer versionNumberResult;
		try {
			versionNumberResult = task.get();
			if(progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
		} catch (Exception e) {
			versionNumberResult = -1;
            e.printStackTrace();
    	}
        
        return versionNumberResult;
    }
    
    /**
     * Reads the whole version file as text and parses it, returning -1 if the file is absent or
     * reading fails. Non-numeric content makes parseInt throw NumberFormatException, which the
     * IOException catch does not cover.
     */
    private Integer localVersion() {
    	Integer result = -1;
    	
    	if(!Arrays.asList(fileList()).contains(VERSION_URL)) {
			return -1;
		}
    	
    	try {
    		FileInputStream fis = openFileInput(VERSION_URL);
    		if(fis != null) {
    			Writer writer = new StringWriter();

    			char[] buffer = new char[1024];
    			Reader reader = new BufferedReader(new InputStreamReader(fis));
    			int n;
    			while ((n = reader.read(buffer)) != -1) {
    				writer.write(buffer, 0, n);
    			}
    			fis.close();

    			result = Integer.parseInt(writer.toString());
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
    	return result;
    }
    
    /**
     * Shared by every step and task in this activity. Whoever dismisses it sets it to null, so the
     * null checks elsewhere skip a second dismissal.
     */
    private ProgressDialog progressDialog;
    
    /**
     * Fetches the remote version text and parses it; a null response or any thrown error becomes
     * -1. oldVersionNumber is kept from the argument so onPostExecute can compare against it.
     */
    private class PerformVersionCheckTask extends AsyncTask<Integer, Void, Integer> {
    	Integer oldVersionNumber;
    	protected HttpRetriever httpRetriever=new HttpRetriever();
    	
		@Override
		protected Integer doInBackground(Integer... versionNumber) {
			Integer latestVersionNumber;
			
			oldVersionNumber = versionNumber[0];
			
			try {
	    		String latestVersionNumberString = httpRetriever.retrieve(BASE_URL + VERSION_URL);
	    		if(latestVersionNumberString == null) {
	    			latestVersionNumber = -1;
	    		} else {
	    			latestVersionNumber = Integer.parseInt(latestVersionNumberString);
	    			if(latestVersionNumber == null) {
	    				latestVersionNumber = -1;
	    			}
	    		}
	    	} catch(Exception e) {
	    		Log.w(getClass().getSimpleName(),
	    					"Error retrieving latest version number.");
	            e.printStackTrace();
	            latestVersionNumber = -1;
	        }
			
			return latestVersionNumber;
		}
		
	    @Override
	    protected void onPostExecute(final Integer result) {        
	        runOnUiThread(new Runnable() {
		        public void run() {
		        	if(progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
			        
			        // The toast appears only when the remote number exceeds the local one, e.g. 5
			        // against 4. With no local version (-1), any fetched number triggers it.
			        if(result > oldVersionNumber) {
			        	longToast("New data available!");
			        }
		        }
	        });	        
	    }
    }
    
    /**
     * Downloads one URL and stores the body in private storage, replacing the previous file. True
     * means the file was written; false covers a null response or any exception.
     */
    private class PerformDataDownloadTask extends AsyncTask<String, Void, Boolean> {
    	protected HttpRetriever httpRetriever=new HttpRetriever();
    	
		@Override
		protected Boolean doInBackground(String... url) {
			Boolean result = false;
			
			String outputUrl;
			// The URL suffix decides the target: anything ending in .xml, ignoring case, goes to
			// the XML file, and everything else goes to the CSV file.
			if(url[0].toLowerCase().endsWith(".xml")) {
				outputUrl = XML_DATA_URL;
			}
			else {
				outputUrl = CSV_DATA_URL;
			}
			
			try {				
				String newData = httpRetriever.retrieve(url[0]);
	    		if(newData==null) {
	    			result = false;
		    	} else {
					Log.v(getClass().getSimpleName(), "Writing data to internal storage.");
					FileOutputStream fos = openFileOutput(outputUrl, Context.MODE_PRIVATE);
		            try {
		            	fos.write(newData.getBytes());
		            } finally {
		            	fos.close();
		            }
		            result = true;
	    		}
	    	} catch (IOException e) {
	    		Log.w(getClass().getSimpleName(),
	    					"Error while writing data to internal storage.");
	    		e.printStackTrace();
	        } catch(Exception e) {
	    		Log.w(getClass().getSimpleName(),
	    					"Error " + e.getMessage());
	        }
	        
			return result;
		}
		
	    @Override
	    protected void onPostExecute(final Boolean result) {        
	        runOnUiThread(new Runnable() {
		        public void run() {
		        	if(progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
			        
			        if(result) {
			        	longToast("Latest data downloaded.");
			        }
			        else
			        {
			        	longToast("Data download failed.");
			        }
		        }
	        });	        
	    }
    }
    
    /**
     * Ties a dialog's cancel event to one task. cancel(true) interrupts the background thread if
     * it is running, and a get() waiting on that task then throws.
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
    
    public void longToast(CharSequence message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}
}
