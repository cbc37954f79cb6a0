/*
 * setScrollTo records the target and turns on re-scrolling; onLayout repeats the scroll after each
 * layout while re-scrolling is on; disableScrollToTarget turns it off until the next setScrollTo.
 */
package jake.r.EFConbookApp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that keeps a scroll target: a scroll made before the page has loaded is lost, so the
 * target is scrolled to again whenever the view is laid out.
 */
public class MyWebView extends WebView {

	private int targetX;
	private int targetY;
	/**
	 * False until the first setScrollTo, so a view never given a target lays out without
	 * scrolling.
	 */
	private boolean scrollToTarget = false;

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Scrolls so that page point (x, y) is at the top left of the view.
	 */
	public void setScrollTo(int x, int y) {
		targetX = x;
		targetY = y;
		scrollToTarget = true;
		// Scrolls at once as well, which takes effect if the content is already laid out.
		scrollTo(x, y);
	}

	/**
	 * Until this is called, any scroll the user makes is undone by the next layout.
	 */
	public void disableScrollToTarget() {
		scrollToTarget = false;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (scrollToTarget) {
			// Runs after super.onLayout, so the scroll applies to the new size.
			scrollTo(targetX, targetY);
		}
	}
}
