package analytics.events;

import java.io.Serializable;
import java.util.Queue;

  /**
   * Wrapper for queue of QueuedEvent objects for serialization purpose
   *
   */
  public class EventBuffer implements Serializable {

    public static final long serialVersionUID = 1L;
    /**
     * The queue passed in is stored as given, so later changes to it show here.
     */
    public final Queue<QueuedEvent> events;

    public EventBuffer(Queue<QueuedEvent> events) {
      this.events = events;
    }
  }
