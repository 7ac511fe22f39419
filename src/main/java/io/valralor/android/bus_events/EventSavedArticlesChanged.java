package io.valralor.android.bus_events;

/**
 * Bus event for saved articles changed event.
 *
 */
public class EventSavedArticlesChanged {}
