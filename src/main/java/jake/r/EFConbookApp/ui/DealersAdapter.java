/*
 * Binds dealers to list rows with name, location and description lines, collapsing any line whose
 * value is missing. Each row's thumbnail comes from a small cache kept in least-recently-used
 * order, keyed by URL. On a miss a BitmapDownloaderTask fetches the image off the UI thread,
 * stores it in that cache and shows it only if the row's ImageView is still tagged with the same
 * URL. getView and every task it starts share the cache.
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
import jake.r.EFConbookApp.model.Dealer;
import jake.r.EFConbookApp.services.HttpRetriever;
import jake.r.EFConbookApp.util.Utils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DealersAdapter extends
		ArrayAdapter<Dealer> {

	/**
	 * This is the list given to ArrayAdapter, and getView reads it by position.
	 */
	private ArrayList<Dealer> dealerDataItems;
	/**
	 * More than the rows that a screen shows, so the rows in view stay cached.
	 */
	private static final int MAX_CACHED_BITMAPS = 40;
	/**
	 * Its iteration order is the order of use, because each cache hit is removed and put back at
	 * the end.
	 */
	private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>();
	private Activity context;

	public DealersAdapter(Activity context, int textViewResourceId,
			ArrayList<Dealer> dealerDataItems) {
		super(context, textViewResourceId, dealerDataItems);

		this.context = context;
		this.dealerDataItems = dealerDataItems;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// Without a row to recycle a new one is inflated. A recycled row keeps its old sizes and
		// image until they are reset below.
		if (rowView == null) {
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = li.inflate(R.layout.dealer_data_row, null);
		}

		Dealer dealer = dealerDataItems.get(position);
		if (dealer != null) {
			TextView nameTextView = (TextView) rowView
					.findViewById(R.id.dealer_name_text_view);
			TextView locationTextView = (TextView) rowView
					.findViewById(R.id.dealer_location_text_view);
			TextView descriptionTextView = (TextView) rowView
					.findViewById(R.id.dealer_description_text_view);
			// All three lines get full width and weight 1 again, undoing a collapse left on a
			// recycled row by an earlier dealer with an empty field.
			nameTextView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
			locationTextView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
			descriptionTextView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 0, 1));

			if (!Utils.isMissing(dealer.name)) {
				nameTextView.setText(dealer.name);
			} else {
				// A zero-size, zero-weight layout hides the line without removing it, so a later
				// bind can restore it.
				nameTextView.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));
			}
			if (!Utils.isMissing(dealer.location)) {
				locationTextView.setText("Location: " + dealer.location);
			} else {
				locationTextView.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));
			}
			if (!Utils.isMissing(dealer.description)) {
				descriptionTextView
						.setText("Description: " + dealer.description);
			} else {
				descriptionTextView.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 0));
			}

			ImageView thumbnailImageView = (ImageView) rowView
					.findViewById(R.id.dealer_thumb_icon);
			String iconLocation = dealer.retrieveThumbnail();
			// The tag is set before any download starts, so a finished task can compare it with
			// its own URL.
			thumbnailImageView.setTag(iconLocation);
			// Any non-null location, even an empty one, is looked up in the cache and may start a
			// download.
			if (iconLocation != null) {
				Bitmap cachedBitmap = fetchBitmapFromCache(iconLocation);
				if (cachedBitmap == null) {
					// The old image is cleared first, so a recycled row does not show another
					// dealer's thumbnail while the download runs.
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
					// For example, a 41st distinct URL makes the size 41, and the first key, the
					// one used least recently, is removed. A repeated put of an existing URL keeps
					// that entry's place.
					bitmapCache.remove(bitmapCache.keySet().iterator().next());
				}
			}
		}
	}

	private Bitmap fetchBitmapFromCache(String url) {
		synchronized (bitmapCache) {
			final Bitmap bitmap = bitmapCache.get(url);
			if (bitmap != null) {
				// Putting the entry back after removing it moves it to the tail, away from the
				// eviction end.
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
		 * The weak reference keeps a pending download from holding the ImageView after its row is
		 * gone.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public BitmapDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The URL is kept for onPostExecute, which uses it as the cache key and to check
			// against the view's tag.
			url = params[0];
			InputStream inputStream = httpRetriever.retrieveStream(url);
			Bitmap returnBitmap;
			// A null stream means the fetch failed. An undecodable stream also ends as a null
			// bitmap.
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
				// A cancelled result is treated as a failure: nothing is cached, and a view still
				// tagged with this URL is cleared.
				bitmap = null;
			}
			addBitmapToCache(url, bitmap);
			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				// A row bound since to another thumbnail keeps it; a failure leaves the list as it is.
				if (imageView != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
					if (bitmap != null) {
						// This redraws the list's rows, and rows bound to the same URL then find
						// the bitmap in the cache.
						notifyDataSetChanged();
					}
				}
			}
		}
	}
}
