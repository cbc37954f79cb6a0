/*
 * Binds a list of events to rows that show name, location, start and end time, and a thumbnail
 * fetched over HTTP. getView fills each row, hides fields that are missing, and looks up the
 * thumbnail URL in a bounded least-recently-used bitmap map. On a miss it starts a
 * BitmapDownloaderTask, which decodes the image in the background and stores it in that shared
 * map. Back on the UI thread, the task sets the image only if the row's tag still holds the same
 * URL.
 */
package jake.r.EFConbookApp.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jake.r.EFConbookApp.R;
import jake.r.EFConbookApp.io.FlushedInputStream;
import jake.r.EFConbookApp.model.Event;
import jake.r.EFConbookApp.services.HttpRetriever;
import jake.r.EFConbookApp.util.Utils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class EventsAdapter extends ArrayAdapter<Event> {
	
	private Activity context;
	/**
	 * More than the rows that a screen shows, so the rows in view stay cached.
	 */
	private static final int MAX_CACHED_BITMAPS = 40;
	private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>();
	/**
	 * This is the same list handed to the superclass, so changes the caller makes to it are
	 * visible to getView.
	 */
	private ArrayList<Event> eventDataItems;
	
	public EventsAdapter(Activity context, int textViewResourceId, ArrayList<Event> eventDataItems) {
		super(context, textViewResourceId, eventDataItems);
		
		this.context = context;
		this.eventDataItems = eventDataItems;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.event_data_row, null);
		}
		
		Event eventData = eventDataItems.get(position);
		
		if (eventData != null) {
			TextView eventNameView = (TextView) row.findViewById(R.id.event_name_text_view);
			TextView eventLocationView = (TextView) row.findViewById(R.id.event_location_text_view);
			TextView eventStartingTimeView = (TextView) row.findViewById(R.id.event_startingtime_text_view);
			TextView eventEndingTimeView = (TextView) row.findViewById(R.id.event_endingtime_text_view);
			ImageView imageView = (ImageView) row.findViewById(R.id.event_thumb_icon);
						
			// Recycled rows may have been collapsed by an earlier event with a missing field, so
			// every text view first gets full width and an equal weight of 1. With height 0, the
			// visible views then share the row's height evenly.
			eventNameView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
			eventLocationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
			eventStartingTimeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
			eventEndingTimeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
			
			if (!Utils.isMissing(eventData.name)) {
				eventNameView.setText(eventData.name);
			} else {
				// Zero width, height and weight take the view out of the layout instead of leaving
				// a blank line.
				eventNameView.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));
			}
			
			if (!Utils.isMissing(eventData.location)) {
				eventLocationView.setText("Location: " + eventData.location);
			} else {
				eventLocationView.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));
			}
			
			if (!Utils.isMissing(eventData.startingTime.toLocaleString())) {
				eventStartingTimeView.setText("Starts: " + eventData.startingTime.toLocaleString());
			} else {
				eventStartingTimeView.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));
			}
			
			if (!Utils.isMissing(eventData.endingTime.toLocaleString())) {
				eventEndingTimeView.setText("Ends: " + eventData.endingTime.toLocaleString());
			} else {
				eventEndingTimeView.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));
			}
		
			String url = eventData.retrieveThumbnail();
			// The tag is set even when the URL is null, so a download still running for this
			// recycled row's old URL no longer matches and is dropped.
			imageView.setTag(url);
			
			if (url != null) {
			    Bitmap bitmap = fetchBitmapFromCache(url);
			    if (bitmap == null) {
			        // Clears the previous event's image from a recycled row while the new one
			        // downloads.
			        imageView.setImageBitmap(null);
			        BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
			        task.execute(url);
			    } else {
	                imageView.setImageBitmap(bitmap);
	            }		

			}else{
				imageView.setImageBitmap(null);
			}			
		}		
				
		return row;
	}	
	
	private void addBitmapToCache(String url, Bitmap bitmap) {
	    if (bitmap != null) {
	        synchronized (bitmapCache) {
	            bitmapCache.put(url, bitmap);
	            // The least recently used bitmap sits first, and goes once the cache is over size.
	            if (bitmapCache.size() > MAX_CACHED_BITMAPS) {
	                // With 40 allowed, the 41st put evicts the first key and brings the size back
	                // to 40.
	                bitmapCache.remove(bitmapCache.keySet().iterator().next());
	            }
	        }
	    }
	}
	
	private Bitmap fetchBitmapFromCache(String url) {
	    synchronized (bitmapCache) {
	        final Bitmap bitmap = bitmapCache.get(url);
	        if (bitmap != null) {	            
	            // Removing and re-inserting moves the key to the end of the map's insertion order,
	            // which makes the first key the least recently used one.
	            bitmapCache.remove(url);
	            bitmapCache.put(url, bitmap);
	            return bitmap;
	        }
	    }
	    
	    return null;
	}	
	
	/**
	 * The actual bitmap downloader task. This runs in an asynchronous thread to
	 * keep the UI thread responsive.
	 */
	private class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
	    /**
	     * Set in doInBackground and read in onPostExecute, so the UI-thread check compares against
	     * the URL this task fetched.
	     */
	    private String url;
	    /**
	     * Held weakly so a pending download does not keep a discarded row view alive.
	     */
	    private final WeakReference<ImageView> imageViewReference;
	    private HttpRetriever httpRetriever = new HttpRetriever();

	    public BitmapDownloaderTask(ImageView imageView) {
	        imageViewReference = new WeakReference<ImageView>(imageView);
	    }

	    @Override
	    // Actual download method, run in the task thread
	    protected Bitmap doInBackground(String... params) {	
	        // Params comes from the execute() call: params[0] is the url.  
	        
	    	url = params[0];

	        // A null stream leaves the bitmap null, and so does a stream that BitmapFactory cannot
	        // decode.
	        InputStream inputStream = httpRetriever.retrieveStream(url);
	        Bitmap bitmap = null;

	        if (inputStream != null) {
	        	bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
	        }
	        
	        return bitmap;
	    }
	    
	    // Once the image is downloaded, associates it to the imageView
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	    	if (isCancelled()) {
	            bitmap = null;
	        } 

	        // addBitmapToCache skips null bitmaps, so a failed or cancelled download is not
	        // cached, and the next getView for that URL tries again.
	        addBitmapToCache(url, bitmap);

	        if (imageViewReference != null) {
	            ImageView imageView = imageViewReference.get();
	            // A row bound since to another thumbnail keeps it.
	            if (imageView != null && url.equals(imageView.getTag())) {
	                imageView.setImageBitmap(bitmap);
	                // Redraws the list so rows showing this url pick up the cached bitmap; a failure
	                // leaves the list as it is.
	                if (bitmap != null) {
	                    notifyDataSetChanged();
	                }
	            }            
	        }	    	
	    }
	}
	
}
