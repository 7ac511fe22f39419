package analytics.events;

import com.gemius.sdk.audience.BaseEvent;

import java.io.Serializable;

/**
 * Holds a copy of an event together with the time the copy was made.
 */
public class QueuedEvent implements Serializable {
  public static final long serialVersionUID = 1L;

  public BaseEvent event;
  public long timestamp;

  /**
   * On clone failure the original event is shared and timestamp stays 0.
   */
  public QueuedEvent(BaseEvent event) {
    try {
      this.event = (BaseEvent) event.clone();
      this.timestamp = System.currentTimeMillis();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
      this.event = event;
    }
  }
}
