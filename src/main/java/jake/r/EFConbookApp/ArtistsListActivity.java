/*
 * Shows a list of artists received as a serializable intent extra, keeps that list across
 * configuration changes, and offers four per-artist actions. A tap records the artist and opens a
 * bio dialog. A long press records the artist in lastSelectedArtist, so the context menu that
 * follows acts on it. The options menu passes null, so each action falls back to the list's
 * current selection instead. The big-image action starts ImageDownloaderTask, which shares the
 * progressDialog and imageView fields with the UI thread so it can close the spinner and show the
 * bitmap when the download ends.
 */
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
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import jake.r.EFConbookApp.io.FlushedInputStream;
import jake.r.EFConbookApp.model.Artist;
import jake.r.EFConbookApp.services.HttpRetriever;
import jake.r.EFConbookApp.ui.ArtistsAdapter;
import jake.r.EFConbookApp.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * ArtistsListActivity displays the artists passed in with the intent.
 * 
 * Long pressing an artist brings up a context menu for subactions.
 * Clicking an artist displays a small dialog with the artist's bio.
 */
public class ArtistsListActivity extends ListActivity {
    
    /**
     * Item ids shared by the options menu and the context menu, so both selection handlers switch
     * on the same values.
     */
    private static final int ITEM_VISIT_EF_WEBSITE = 0;
    private static final int ITEM_VISIT_ARTIST_WEBSITE = 1;
    private static final int ITEM_VIEW_BIG_IMAGE = 2;
    private static final int ITEM_FIND_TABLE_LOCATION = 3;
    
    /**
     * Fixed page opened by visitEFArtistPage; the artist's id is not appended to it.
     */
    private static final String BASE_URL = "http://www.site.example/gallery/";
    
    private ArtistsAdapter artistsAdapter;
    /**
     * Starts empty so the adapter has a backing list when it is constructed; onCreate then
     * replaces this reference with the retained list or the intent-supplied list.
     */
    private ArrayList<Artist> artistsList = new ArrayList<Artist>();
    private HttpRetriever httpRetriever = new HttpRetriever();
    /**
     * Set by a tap or a long press and read by the context menu handler; it stays null until the
     * first of these, then keeps the most recent artist.
     */
    private Artist lastSelectedArtist;
    /**
     * Spinner shown while a big image downloads; it is set to null once dismissed, so later
     * dismiss checks skip it.
     */
    private ProgressDialog progressDialog;
    /**
     * Image view of the most recently opened big-image dialog; the download task writes its bitmap
     * here.
     */
    private ImageView imageView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.artists_layout);
        
        // After a configuration change the previous instance's list is handed back by
        // onRetainNonConfigurationInstance, and shown in a new adapter instead of reading the
        // intent extra again.
        @SuppressWarnings("unchecked")
        ArrayList<Artist> last = 
            (ArrayList<Artist>) getLastNonConfigurationInstance();
        // Built over the initial empty list; it is filled from the resolved list further down.
        artistsAdapter = 
            new ArtistsAdapter(this, R.layout.artist_data_row, artistsList);
        
        if (last != null) {
            artistsList = last;
        } else {
            @SuppressWarnings("unchecked")
            ArrayList<Artist> artists = 
                (ArrayList<Artist>) getIntent().getSerializableExtra("artists");
            artistsList = artists;
        }
        
        setListAdapter(artistsAdapter);
        
        // A missing extra or an empty list shows a toast and finishes the activity; finish takes
        // effect only after onCreate returns, so the listener and menu setup below still run.
        if (artistsList == null || artistsList.isEmpty()) {
            longToast("No artists found.");
            finish();
        } else {
            artistsAdapter.notifyDataSetChanged();
            // Clears whatever the adapter holds, then copies the artists in list order; for a list
            // of three, adapter positions 0 to 2 match artistsList indices 0 to 2.
            artistsAdapter.clear();
            for (int i = 0; i < artistsList.size(); ++i) {
                artistsAdapter.add(artistsList.get(i));
            }
        }
        
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, 
                        View v, int position, long id) {
                    // Guards against the invalid position -1, so a press that maps to no row
                    // leaves the previous artist in place.
                    if (position != -1) {
                        lastSelectedArtist = artistsAdapter.getItem(position);
                    }
                    // Returning false leaves the long press unconsumed, so the context menu
                    // registered below still opens, with lastSelectedArtist already pointing at
                    // the pressed row.
                    return false;
                }
            });
        
        artistsAdapter.notifyDataSetChanged();
        
        // Without this registration a long press would never call onCreateContextMenu.
        registerForContextMenu(getListView());
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands only the list to the next instance: the adapter and views belong to this one.
        return artistsList;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every item uses order 0, so the items appear in the order they are added; the context
        // menu below offers the same four actions with the same ids.
        menu.add(0, ITEM_VISIT_EF_WEBSITE, 0, getString(R.string.visit_ef))
            .setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, ITEM_VISIT_ARTIST_WEBSITE, 0, getString(R.string.visit_artist))
            .setIcon(android.R.drawable.ic_menu_set_as);
        menu.add(0, ITEM_FIND_TABLE_LOCATION, 0, getString(R.string.find_table))
            .setIcon(android.R.drawable.ic_menu_search);
        menu.add(0, ITEM_VIEW_BIG_IMAGE, 0, getString(R.string.view_big_image))
            .setIcon(android.R.drawable.ic_menu_zoom);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, 
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        menu.add(0, ITEM_VISIT_EF_WEBSITE, 0, getString(R.string.visit_ef))
                .setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, ITEM_VISIT_ARTIST_WEBSITE, 0, getString(R.string.visit_artist))
                .setIcon(android.R.drawable.ic_menu_set_as);
        menu.add(0, ITEM_FIND_TABLE_LOCATION, 0, getString(R.string.find_table))
                .setIcon(android.R.drawable.ic_menu_search);
        menu.add(0, ITEM_VIEW_BIG_IMAGE, 0, getString(R.string.view_big_image))
                .setIcon(android.R.drawable.ic_menu_zoom);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options-menu actions pass null, so each action falls back to retrieveSelectedArtist,
        // which reads the list's focused position rather than the last tapped artist.
        boolean result = false;
        
        switch (item.getItemId()) {
            case ITEM_VISIT_EF_WEBSITE:
                visitEFArtistPage(null);
                result = true;
                break;
            case ITEM_VISIT_ARTIST_WEBSITE:
                visitArtistPage(null);
                result = true;
                break;
            case ITEM_VIEW_BIG_IMAGE:
                viewBigImage(null);
                result = true;
                break;
            case ITEM_FIND_TABLE_LOCATION:
                findTableLocation(null);
                result = true;
                break;
        }
        
        return result;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // Uses the artist captured by the long-press listener, which runs before the context menu
        // is built.
        Artist selectedArtist = retrieveLastSelectedArtist();
        
        switch (item.getItemId()) {
            case ITEM_VISIT_EF_WEBSITE:
                visitEFArtistPage(selectedArtist);
                result = true;
                break;
            case ITEM_VISIT_ARTIST_WEBSITE:
                visitArtistPage(selectedArtist);
                result = true;
                break;
            case ITEM_VIEW_BIG_IMAGE:
                viewBigImage(selectedArtist);
                result = true;
                break;
            case ITEM_FIND_TABLE_LOCATION:
                findTableLocation(selectedArtist);
                result = true;
                break;
        }
        
        return result;
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Artist artist = artistsAdapter.getItem(position);
        lastSelectedArtist = artist;
        // Records the tapped artist first, so a later context menu or action sees it; the dialog
        // is titled with the artist's preferred name.
        showArtistBioDialog(artist.preferredName(), artist.bio);
    }
    
    private void viewBigImage(Artist selectedArtist) {
        // A non-null argument (from the context menu) wins. Null (from the options menu) falls
        // back to the focused row, and a null from either path ends in the no-artist toast.
        Artist artist = 
            (selectedArtist == null) 
                ? retrieveSelectedArtist() 
                : selectedArtist;
        
        if (artist == null) {
            longToast(getString(R.string.no_artist_selected));
        } else {
            String imageUrl = artist.retrieveBigImage();
            
            if (Utils.isMissing(imageUrl)) {
                longToast(getString(R.string.no_artist_big_image_found));
            } else {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.big_image_layout);
                
                Button closeDialogButton = 
                    (Button) dialog.findViewById(R.id.close_big_image_dialog_button);
                // Assigned before the task starts, so onPostExecute always has a target view from
                // this dialog.
                imageView = (ImageView) dialog.findViewById(R.id.image_view);
                
                closeDialogButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                
                final ImageDownloaderTask task = new ImageDownloaderTask();
                task.execute(imageUrl);
                
                dialog.show();
                
                // Shown after the image dialog so it sits on top; it is indeterminate and
                // cancelable, and cancelling it interrupts the download task.
                progressDialog = ProgressDialog.show(this,
                        "Please wait...", "Retrieving data...", true, true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                task.cancel(true);
                            }
                        });
            }
        }
    }
    
    private void visitEFArtistPage(Artist selectedArtist) {
        Artist artist =
            (selectedArtist == null) 
                ? retrieveSelectedArtist() 
                : selectedArtist;
        
        if (artist == null) {
            longToast(getString(R.string.no_artist_selected));
        } else {
            String artistId = artist.id;
            
            // Only the presence of an id is checked here; the intent then opens BASE_URL
            // unchanged.
            if (Utils.isMissing(artistId)) {
                longToast(getString(R.string.no_artist_id_found));
            } else {
                String efArtistUrl = BASE_URL;
                Intent efArtistIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(efArtistUrl));
                startActivity(efArtistIntent);
            }
        }
    }
    
    private void visitArtistPage(Artist selectedArtist) {
        Artist artist =
            (selectedArtist == null) 
                ? retrieveSelectedArtist() 
                : selectedArtist;
        
        if (artist == null) {
            longToast(getString(R.string.no_artist_selected));
        } else {
            String artistId = artist.id;
            
            if (Utils.isMissing(artistId)) {
                longToast(getString(R.string.no_artist_id_found));
            } else {
                // Both an id and a URL are required: a missing id gives the no-id toast, and a
                // missing URL gives the no-URL toast.
                String artistUrl = artist.url;
                
                if (!Utils.isMissing(artistUrl)) {
                    Intent artistIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(artistUrl));
                    startActivity(artistIntent);
                } else {
                    longToast(getString(R.string.no_artist_url_found));
                }
            }
        }
    }
    
    private void findTableLocation(Artist selectedArtist) {
        final Artist artist =
            (selectedArtist == null)
                ? retrieveSelectedArtist()
                : selectedArtist;
        
        if (artist == null) {
            longToast(getString(R.string.no_artist_selected));
        } else {
            // LocationViewerActivity receives both the coordinates and the map name, so the
            // location toast is shown instead if either is null.
            if ((artist.tableCoords == null) || (artist.mapName == null)) {
                longToast(getString(R.string.no_artist_location_found));
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Dismisses any spinner left over from an image download before moving to
                        // the map screen.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        
                        Intent intent = 
                            new Intent(ArtistsListActivity.this, 
                                       LocationViewerActivity.class);
                        intent.putExtra("coords", artist.tableCoords);
                        intent.putExtra("mapname", artist.mapName);
                        startActivity(intent);
                    }
                });
            }
        }
    }
    
    private void showArtistBioDialog(String title, String bio) {
        final Dialog dialog = new Dialog(this);
        
        dialog.setContentView(R.layout.artist_bio_dialog);
        dialog.setTitle(title);
        
        TextView bioTextView = 
            (TextView) dialog.findViewById(R.id.artist_bio_text_view);
        bioTextView.setText(bio);
        
        Button closeButton = 
            (Button) dialog.findViewById(R.id.artist_bio_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        
        dialog.show();
    }
    
    /**
     * getSelectedItemPosition returns -1 when no row has selection or focus, for example after
     * touch input, and this method maps that to null.
     */
    private Artist retrieveSelectedArtist() {
        int position = this.getSelectedItemPosition();
        
        if (position == -1) {
            return null;
        } else {
            return artistsAdapter.getItem(position);
        }
    }

    private Artist retrieveLastSelectedArtist() {
        return lastSelectedArtist;
    }
    
    private void longToast(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Inner class provides an asynchronous way to 
     * retrieve the big image of a given artist.
     */
    private class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            // Runs on a worker thread. A null stream from the retriever yields a null bitmap,
            // which onPostExecute ignores.
            String url = params[0];
            InputStream is = httpRetriever.retrieveStream(url);
            
            return (is == null) 
                ? null
                : BitmapFactory.decodeStream(new FlushedInputStream(is));
        }
        
        @Override
        protected void onPostExecute(final Bitmap result) {
            // Dismisses the spinner if it is still showing, then puts the bitmap into the image
            // view of the last opened dialog; a null result leaves that view empty.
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
