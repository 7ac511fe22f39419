/*
 * Declares the calls that a WebView page can make into Java. Values pass as strings, and their
 * format is left to the class that implements this interface.
 */
package ads.mraid.bridge;

import android.webkit.JavascriptInterface;

public interface MraidCoreBridge {

  @JavascriptInterface
  void close();

  @JavascriptInterface
  String getExpandProperties();

  @JavascriptInterface
  String getPlacementType();

  @JavascriptInterface
  String getState();

  @JavascriptInterface
  String getVersion();

  @JavascriptInterface
  boolean isViewable();

  @JavascriptInterface
  void setExpandProperties(String expandProperties);

  @JavascriptInterface
  void expand(String url);

  @JavascriptInterface
  void open(String url);

  @JavascriptInterface
  void useCustomClose(boolean useCustomClose);
}
