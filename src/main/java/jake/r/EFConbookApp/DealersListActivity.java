package jake.r.EFConbookApp;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import jake.r.EFConbookApp.io.FlushedInputStream;
import jake.r.EFConbookApp.model.Dealer;
import jake.r.EFConbookApp.services.HttpRetriever;
import jake.r.EFConbookApp.ui.DealersAdapter;
import jake.r.EFConbookApp.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Lists the dealers passed in the launching intent under "dealers". Tapping a row opens a
 * description dialog whose Find location button shows that dealer on a map.
 */
public class DealersListActivity extends ListActivity {

	private static final int ITEM_VISIT_EF_WEBSITE = 0;
	private static final int ITEM_VIEW_BIG_IMAGE = 1;
	private static final int ITEM_FIND_LOCATION = 2;

	private static final String BASE_URL = "http://www.conbook.example/";

	private ArrayList<Dealer> dealersList = new ArrayList<Dealer>();
	private DealersAdapter dealersAdapter;
	private ProgressDialog progressDialog;
	private ImageView imageView;
	private Dealer lastSelectedDealer;

	HttpRetriever httpRetriever = new HttpRetriever();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dealers_layout);

		// See if we had an instance already, for example after screen
		// orientation changed.
		@SuppressWarnings("unchecked")
		ArrayList<Dealer> last = (ArrayList<Dealer>) getLastNonConfigurationInstance();
		// onRetainNonConfigurationInstance returns the dealer list. After a rotation it is shown
		// in a new adapter instead of reading the intent again.
		dealersAdapter = new DealersAdapter(this,
				R.layout.dealer_data_row, dealersList);
		if (last != null) {
			// If an instance is alive then extract data from it.
			dealersList = last;
		} else {
			// If no previous instance is found then used data sent in the
			// intent
			// A missing extra leaves dealersList null, which the empty check below handles.
			@SuppressWarnings("unchecked")
			ArrayList<Dealer> outputDealers = (ArrayList<Dealer>) getIntent()
					.getSerializableExtra("dealers");
			dealersList = outputDealers;
		}

		setListAdapter(dealersAdapter);

		if (dealersList != null && !dealersList.isEmpty()) {
			dealersAdapter.notifyDataSetChanged();
			// Clearing first keeps the adapter from listing each dealer twice.
			dealersAdapter.clear();
			for (int i = 0; i < dealersList.size(); ++i) {
				dealersAdapter.add(dealersList.get(i));
			}
		} else {
			// 'No dealers found' message and go back to previous
			// screen.
			longToast("No dealers found.");
			// finish() only schedules the close; notifyDataSetChanged below still runs.
			finish();
		}

		dealersAdapter.notifyDataSetChanged();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only the list is kept: the adapter and views belong to this instance.
		return dealersList;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Dealer dealer = dealersAdapter.getItem(position);
		// Remembered so Find location acts on the tapped row rather than on
		// getSelectedItemPosition.
		lastSelectedDealer = dealer;
		showDealerDescriptionDialog(dealer.name, dealer.description);
	}

	/**
	 * Shows the big image of the dealer in a dialog.
	 */
	private void viewBigImage(Dealer selectedDealer) {

		// A null argument falls back to the list selection; with neither, a toast is shown and
		// nothing opens.
		if (selectedDealer == null) {
			selectedDealer = retrieveSelectedDealer();
		}

		if (selectedDealer == null) {
			longToast(getString(R.string.no_dealer_selected));
			return;
		}

		// If we got here then a dealer is selected.

		String imageUrl = selectedDealer.retrieveBigImage();

		if (Utils.isMissing(imageUrl)) {
			longToast(getString(R.string.no_dealer_big_image_found));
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

		// The task starts before progressDialog is assigned. This is fine because onPostExecute
		// runs on the UI thread only after this method returns.
		ImageDownloaderTask task = new ImageDownloaderTask();
		task.execute(imageUrl);

		dialog.show();

		// Cancelable. Cancelling also cancels the task, so onPostExecute is not called and the
		// image stays empty.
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
	private void visitEFDealerPage(Dealer selectedDealer) {

		if (selectedDealer == null) {
			selectedDealer = retrieveSelectedDealer();
		}

		if (selectedDealer == null) {
			longToast(getString(R.string.no_dealer_selected));
			return;
		}

		// If we got here then a dealer is selected.

		String dealerId = selectedDealer.id;

		// An empty or missing id stops here with a toast; otherwise BASE_URL is opened.
		if (Utils.isMissing(dealerId)) {
			longToast(getString(R.string.no_dealer_id_found));
			return;
		}

		// If we got here then an id has been found.

		// Launch the web browser with the URL.
		Uri dealerLink = Uri.parse(BASE_URL);
		Intent efDealerIntent = new Intent(Intent.ACTION_VIEW, dealerLink);
		startActivity(efDealerIntent);
	}

	/**
	 * Shows the location of the dealer on the map.
	 */
	private void findDealerLocation(Dealer selectedDealer) {

		if (selectedDealer == null) {
			selectedDealer = retrieveSelectedDealer();
		}

		if (selectedDealer == null) {
			longToast(getString(R.string.no_dealer_selected));
			return;
		}

		// If we got here then a dealer is selected.

		final Dealer dealer = selectedDealer;

		// Both extras are required because LocationViewerActivity reads coords and mapname.
		if (dealer.locationCoords == null || dealer.mapName == null) {
			longToast(getString(R.string.no_dealer_location_found));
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
						DealersListActivity.this, LocationViewerActivity.class);
				LocationViewerIntent.putExtra("coords", dealer.locationCoords);
				LocationViewerIntent.putExtra("mapname", dealer.mapName);
				startActivity(LocationViewerIntent);
			}
		});
	}

	/**
	 * Shows a dialog with the dealer description.
	 */
	private void showDealerDescriptionDialog(String title, String description) {

		final Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.dealer_description_dialog);

		dialog.setTitle(title);

		TextView dealerDescriptionView = (TextView) dialog.findViewById(R.id.dealer_description_text_view);
		dealerDescriptionView.setText(description);
		
		final Button findLocationButton = (Button) dialog
				.findViewById(R.id.dealer_description_location_button);

		// Listener for button Find location. Show the dealer location on the map.
		findLocationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				findDealerLocation(lastSelectedDealer);
			}
		});

		final Button closeButton = (Button) dialog
				.findViewById(R.id.dealer_description_close_button);

		// Listener for button Close. Close the details dialog.
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * 
	 * @return The dealer selected in the list (can be null).
	 */
	private Dealer retrieveSelectedDealer() {

		Dealer selectedDealer;

		int position = getSelectedItemPosition();
		// INVALID_POSITION when nothing is selected, as in touch mode.
		if (position == AdapterView.INVALID_POSITION) {
			selectedDealer = null;
		} else {
			selectedDealer = dealersAdapter.getItem(position);
		}

		return selectedDealer;
	}

	private void longToast(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private class ImageDownloaderTask extends
			AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {

			// Only the first URL is downloaded.
			String url = params[0];
			InputStream is = httpRetriever.retrieveStream(url);

			// A null stream gives a null bitmap, which onPostExecute skips.
			Bitmap bitmap = (is == null) ? null : BitmapFactory
					.decodeStream(new FlushedInputStream(is));

			return bitmap;

		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			// imageView is the one from the most recent viewBigImage call.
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
