/* Stand-in for React Native's EventDispatcher (see stubs/react-native/README.md). */
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.ReactContext;

public class EventDispatcher {
  private final ReactContext context;

  public EventDispatcher(ReactContext context) { this.context = context; }

  /** Hands the event's name, view tag and data to the JS side. */
  public void dispatchEvent(Event<?> event) {
    context.sendToJS(event.getEventName(), event.getViewTag(), event.getEventData());
  }
}
