/*
 * Shows two buttons that each open LocationViewerActivity with a fixed map name and no coords, so
 * the map opens with no pointer and without scrolling to a target.
 */
package jake.r.EFConbookApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MapSelectionActivity extends Activity {

	private Button groundFloorButton;
	private Button upperFloorButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_selection_layout);

		// Must run after setContentView, or the lookups return null and setting the listeners
		// fails.
		findAllViewsById();

		groundFloorButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				Intent LocationViewerIntent = new Intent(
						MapSelectionActivity.this, LocationViewerActivity.class);
				// The name must match a file in the maps asset folder, or the viewer reports that
				// the map was not found.
				LocationViewerIntent.putExtra("mapname",
						"ground_floor50p.png");
				startActivity(LocationViewerIntent);

			}
		});
		
		upperFloorButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				Intent LocationViewerIntent = new Intent(
						MapSelectionActivity.this, LocationViewerActivity.class);
				LocationViewerIntent.putExtra("mapname",
						"upper_floor50p.png");
				startActivity(LocationViewerIntent);
			}
		});

	}
	
  	private void findAllViewsById() {
  		groundFloorButton = (Button) findViewById(R.id.ground_floor_button);
       	upperFloorButton = (Button) findViewById(R.id.upper_floor_button);		
	}
}
