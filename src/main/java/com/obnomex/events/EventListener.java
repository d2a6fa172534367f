package com.obnomex.events;

/**
 * Receiver of named events posted through EventBus. Called on the main thread.
 */
public interface EventListener {

  /**
   * @return false to be unsubscribed from this event
   */
  boolean uiEvent(String name, Object data);
}
