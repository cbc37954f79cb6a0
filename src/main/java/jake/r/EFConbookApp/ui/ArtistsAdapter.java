/*
 * Binds artists to list rows, collapsing each text field that has no value and loading each row's
 * thumbnail in the background. getView reuses or inflates a row and fills it, then looks up the
 * thumbnail URL in a small least-recently-used bitmap cache. On a miss it starts a
 * BitmapDownloaderTask, whose onPostExecute adds the result to the same cache. The task shows the
 * image only if the row's ImageView still carries that URL as its tag. getView and every download
 * task of this adapter share the cache.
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
import jake.r.EFConbookApp.model.Artist;
import jake.r.EFConbookApp.services.HttpRetriever;
import jake.r.EFConbookApp.util.Utils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ArtistsAdapter extends
		ArrayAdapter<Artist> {
	/**
	 * This is the list handed to ArrayAdapter, and getView indexes it directly by position.
	 */
	private ArrayList<Artist> artistDataItems;
	/**
	 * More than the rows that a screen shows, so the rows in view stay cached.
	 */
	private static final int MAX_CACHED_BITMAPS = 40;
	/**
	 * Keyed by thumbnail URL. LinkedHashMap keeps insertion order, and fetchBitmapFromCache turns
	 * that into use order by inserting an entry again on each hit.
	 */
	private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>();
	private Activity context;

	public ArtistsAdapter(Activity context, int textViewResourceId,
			ArrayList<Artist> artistDataItems) {
		super(context, textViewResourceId, artistDataItems);

		this.context = context;
		this.artistDataItems = artistDataItems;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// A null convertView means there is no row to recycle, so a new one is inflated. Otherwise
		// the old row is filled again, and every view must be reset.
		if (rowView == null) {
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = li.inflate(R.layout.artist_data_row, null);
		}

		Artist artist = artistDataItems.get(position);
		if (artist != null) {
			TextView nicknameTextView = (TextView) rowView
					.findViewById(R.id.nickname_text_view);
			TextView nameTextView = (TextView) rowView
					.findViewById(R.id.name_text_view);
			TextView tableTextView = (TextView) rowView
					.findViewById(R.id.table_text_view);
			TextView urlTextView = (TextView) rowView
					.findViewById(R.id.url_text_view);
			// Each field is first reset to full width and weight 1, because a recycled row may
			// still carry the zero size given below to a field that was empty for its previous
			// artist.
			nicknameTextView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
			nameTextView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
			tableTextView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
			urlTextView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 0, 1));

			if (!Utils.isMissing(artist.nickName)) {
				nicknameTextView.setText(artist.nickName);
			} else {
				// Params of (0, 0, 0) give the view no size and no weight, so an empty field takes
				// up no space.
				nicknameTextView.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));
			}
			// If a full name exists it is shown. With neither a full name nor a nickname the line
			// reads "Anonymous". With only a nickname the name line is collapsed.
			if (!Utils.isMissing(artist.fullName())) {
				nameTextView.setText(artist.fullName());
			} else if (Utils.isMissing(artist.nickName)){
				nameTextView.setText("Anonymous");
			}else{
				nameTextView.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));								
			}
			if(!Utils.isMissing(artist.table)) {
				tableTextView.setText("Table: " + artist.table);
			}else{
				tableTextView.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));				
			}
			if(!Utils.isMissing(artist.url)) {
				urlTextView.setText("Website: " + artist.url);
			}else{
				urlTextView.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));								
			}

			ImageView thumbnailImageView = (ImageView) rowView
					.findViewById(R.id.artist_thumb_icon);
			String iconLocation = artist.retrieveThumbnail();
			// The tag records which URL this view wants now, so a download that finishes after the
			// row was recycled can tell that its result is stale.
			thumbnailImageView.setTag(iconLocation);
			if (!Utils.isMissing(iconLocation)) {
				Bitmap cachedBitmap = fetchBitmapFromCache(iconLocation);
				if (cachedBitmap == null) {
					// The image is cleared before the download starts, so a recycled row does not
					// show the previous artist's thumbnail while it waits.
					thumbnailImageView.setImageBitmap(null);
					BitmapDownloaderTask task = new BitmapDownloaderTask(
							thumbnailImageView);
					task.execute(iconLocation);
				} else {
					thumbnailImageView.setImageBitmap(cachedBitmap);
				}
			} else {
				thumbnailImageView.setImageBitmap(null);
			}
		}
		return rowView;
	}

	private void addBitmapToCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (bitmapCache) {
				bitmapCache.put(url, bitmap);
				// The least recently used bitmap sits first, and goes once the cache is over size.
				if (bitmapCache.size() > MAX_CACHED_BITMAPS) {
					// With 40 entries, adding a 41st URL makes the size 41 and removes the first
					// key. Putting a URL that is already present keeps its old place in the order.
					bitmapCache.remove(bitmapCache.keySet().iterator().next());
				}
			}
		}
	}

	private Bitmap fetchBitmapFromCache(String url) {
		synchronized (bitmapCache) {
			final Bitmap bitmap = bitmapCache.get(url);
			if (bitmap != null) {
				// Removing the hit and putting it back moves it to the end, so the eviction in
				// addBitmapToCache drops the entry fetched least recently.
				bitmapCache.remove(url);
				bitmapCache.put(url, bitmap);
				return bitmap;
			}
		}
		return null;
	}

	private class BitmapDownloaderTask extends
			AsyncTask<String, Void, Bitmap> {
		private String url;
		private HttpRetriever httpRetriever = new HttpRetriever();
		/**
		 * A weak reference lets the ImageView be garbage-collected if the row goes away while the
		 * download runs.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public BitmapDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The URL is kept for onPostExecute, which uses it as the cache key and for the tag
			// check.
			url = params[0];
			InputStream inputStream = httpRetriever.retrieveStream(url);
			Bitmap returnBitmap;
			// A null stream from HttpRetriever counts as a failed download. So does a stream that
			// BitmapFactory cannot decode, since that gives null.
			if (inputStream == null) {
				returnBitmap = null;
			} else {
				FlushedInputStream flusher = new FlushedInputStream(inputStream);
				returnBitmap = BitmapFactory.decodeStream(flusher);
			}
			return returnBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				// A cancelled task's bitmap is dropped, so nothing is cached, and a view still
				// bound to this URL is cleared.
				bitmap = null;
			}
			addBitmapToCache(url, bitmap);
			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				// A row bound since to another thumbnail keeps it; a failure leaves the list as it is.
				if (imageView != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
					if (bitmap != null) {
						// notifyDataSetChanged asks the list to redraw its rows, and rows that
						// want this URL then get it from the cache.
						notifyDataSetChanged();
					}
				}
			}
		}
	}
}
