/*
 * Bus event that carries the newly selected font size to its subscribers.
 */
package io.valralor.android.bus_events;

import io.valralor.android.utils.FONT_SIZE;

public class EventFontSizeChanged {

  public FONT_SIZE fontSize;

  public EventFontSizeChanged(FONT_SIZE fontSize) {
    this.fontSize = fontSize;
  }
}
