/*
 * Stand-in, for tests only: Robolectric's WebView shadow, plus the frame that the missing renderer
 * would set. WebView hands setFrame to its renderer (Chromium), which Robolectric does not have, so
 * a WebView never got a size from layout. Here the frame is set as for any other View.
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowSizedWebView extends ShadowWebView {

	@RealObject
	private WebView webView;

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
	}

	@ForType(View.class)
	interface ViewReflector {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}
