/* Stand-in for React Native's UiThreadUtil (see stubs/react-native/README.md). */
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public final class UiThreadUtil {
  private UiThreadUtil() {}

  /** Runs at once on the main thread, else posts to its looper. */
  public static void runOnUiThread(Runnable runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
    else new Handler(Looper.getMainLooper()).post(runnable);
  }
}
