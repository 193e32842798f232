/* Stand-in for React Native's EventDispatcher (see stubs/react-native/README.md); a is the minified name of dispatchEvent. */
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.ReactContext;

import events.ViewEvent;

public class EventDispatcher {
  private final ReactContext context;

  public EventDispatcher(ReactContext context) { this.context = context; }

  /** Hands the event's name, view id and data to the JS side. */
  public void a(ViewEvent event) {
    context.sendToJS(event.getEventName(), event.getViewId(), event.getEventData());
  }
}
