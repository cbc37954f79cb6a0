/*
 * Shows a floor map in a web view built from the map.html asset, with the map name and an optional
 * pointer image put in at marker comments. onCreate reads the "mapname" and "coords" extras into
 * targetX, targetY and targetUsed before calling loadHTML, which reads those fields to build the
 * pointer tag, so that order must stay. Once the page is loaded, a posted runnable scrolls the
 * view so the pointer sits in its middle.
 */
package jake.r.EFConbookApp;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.widget.Toast;

import jake.r.EFConbookApp.ui.MyWebView;
import jake.r.EFConbookApp.util.Utils;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class LocationViewerActivity extends Activity {

	private static final String TARGET_URL = "file:///android_asset/red_paw_small.png";
	private static final int POINTER_WIDTH = 30;
	private static final int POINTER_HEIGHT = 23;

	MyWebView webView;
	int targetX;
	int targetY;
	boolean targetUsed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_layout);
			
		webView = (MyWebView) findViewById(R.id.location_view);
		
		String mapName = (String) getIntent().getSerializableExtra("mapname");

		// The coords array holds x at index 0 and y at index 1, in page pixels.
		int[] targetCoords = (int[]) getIntent().getSerializableExtra("coords");
		if (targetCoords != null) {
			targetX = targetCoords[0];
			targetY = targetCoords[1];
			targetUsed = true;
		} else {
			// targetUsed stays false here, so these values never reach the page or the scroll.
			targetX = -100;
			targetY = -100;
		}

		String htmlPage = loadHTML(mapName);

		if (Utils.isMissing(htmlPage)) {
			longToast("Map not found.");
			finish();
		}

		try {

			webView.loadDataWithBaseURL("fake://seeJavaDocForExplanation/", htmlPage, "text/html", "UTF-8", "");

			if (targetUsed) {
				// Scroll so that the pointer ends up in the middle of the view.
				webView.post(new Runnable() {
					@Override
					public void run() {
						// The runnable runs after layout, so the view size is known; e.g. width
						// 330 gives offset (330-30)/2 = 150, so a target x of 500 scrolls to 350.
						int centringOffsetX = (webView.getWidth() - POINTER_WIDTH)/2;
						int centringOffsetY = (webView.getHeight() - POINTER_HEIGHT)/2;
						int targetXCentered = targetX - centringOffsetX;
						int targetYCentered = targetY - centringOffsetY;
						webView.setScrollTo(targetXCentered, targetYCentered);
					}
				});
			} else {
				webView.disableScrollToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

	public String loadHTML(String mapName) {

		String input = "";
		AssetManager assetManager = getAssets();
		InputStream ins = null;

		try {

			// Only names listed in the maps asset folder are accepted; any other name, including
			// null, makes this method return null.
			String[] maps = assetManager.list("maps");
			List<String> mapsList = Arrays.asList(maps);

			if (mapsList.contains(mapName)) {
				ins = assetManager.open("map.html");
				input = convertStreamToString(ins);
			} else {
				return null;
			}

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

		String mapNameMarker = "<!-- MAPNAME -->";

		String output = input.replace(mapNameMarker, mapName);

		if (targetUsed) {
			String target = "<!-- TARGET -->";
			String targetTag = "<img src=\"" + TARGET_URL
					+ "\" style=\"position: absolute; top: " + targetY
					+ "; left: " + targetX + ";\"/>";
			output = output.replace(target, targetTag);
		}

		return output;
	}

	public String convertStreamToString(InputStream is) {
		Scanner scan = new Scanner(is);
		// The start-of-input delimiter makes next return the whole stream as one token; an empty
		// stream throws, which loadHTML catches.
		scan.useDelimiter("\\A");
		return scan.next();
	}

	public void longToast(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

}
