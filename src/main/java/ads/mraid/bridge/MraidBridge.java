/*
 * Joins the core and position JavaScript bridges and adds two callbacks for the page to call.
 */
package ads.mraid.bridge;

import android.webkit.JavascriptInterface;

public interface MraidBridge extends MraidCoreBridge, MraidPositionBridge {
  @JavascriptInterface
  void mraidJsLoaded();

  @JavascriptInterface
  void onSizeChangeEventListenerAdded();
}
