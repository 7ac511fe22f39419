/*
 * Extends the core bridge with size and position calls that page JavaScript can make. Resize and
 * orientation properties travel as strings through paired setters and getters.
 */
package ads.mraid.bridge;

import android.webkit.JavascriptInterface;

/**
 * {@link android.webkit.WebView} JavaScript API for MRAID position-related functions.
 *
 */
public interface MraidPositionBridge extends MraidCoreBridge {

  @JavascriptInterface
  void resize();

  /**
   * The interface fixes no string format, so any parsing or checking of these properties belongs
   * to the implementing class.
   */
  @JavascriptInterface
  void setResizeProperties(String resizeProperties);

  @JavascriptInterface
  String getResizeProperties();

  @JavascriptInterface
  void setOrientationProperties(String orientationProperties);

  @JavascriptInterface
  String getOrientationProperties();

  @JavascriptInterface
  String getMaxSize();

  @JavascriptInterface
  String getScreenSize();

  @JavascriptInterface
  String getDefaultPosition();

  @JavascriptInterface
  String getCurrentPosition();
}
