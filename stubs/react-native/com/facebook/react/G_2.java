/* Stand-in for React Native's start-up hook, under the minified name the app calls (see stubs/react-native/README.md). */
package com.facebook.react;

import android.app.Application;

public final class G_2 {
  private G_2() {}

  /** Accepts the application; no Expo module is present to set up. */
  public static void a(Application application) {}
}
