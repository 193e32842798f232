/* Stand-in for the entry point that React Native's build generates (see stubs/react-native/README.md). */
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {
  private ReactNativeApplicationEntryPoint() {}

  /** Accepts the application; there are no native libraries of React Native to load here. */
  public static void loadReactNative(Context context) {}
}
