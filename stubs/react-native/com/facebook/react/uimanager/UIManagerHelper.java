/* Stand-in for React Native's UIManagerHelper (see stubs/react-native/README.md). */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;

public final class UIManagerHelper {
  private UIManagerHelper() {}

  /** Everything is drawn on one surface. */
  public static final int SURFACE_ID = 1;

  public static EventDispatcher getEventDispatcherForReactTag(ReactContext context, int reactTag) {
    return new EventDispatcher(context);
  }

  public static int getSurfaceId(View view) { return SURFACE_ID; }
}
