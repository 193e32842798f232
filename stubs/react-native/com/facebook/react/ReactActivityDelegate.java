/*
 * Stand-in for React Native's ReactActivityDelegate (see stubs/react-native/README.md): starts the
 * host, shows a plain root view for the main component and hands the activity's lifecycle to the
 * host (resume gives the context its current activity).
 */
package com.facebook.react;

import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final ReactActivity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() { return mainComponentName; }

  public ReactHost getReactHost() { return ((ReactApplication) activity.getApplication()).getReactHost(); }

  public void onCreate(Bundle savedInstanceState) {
    ReactHost host = getReactHost();
    host.start();
    FrameLayout root = new FrameLayout(activity);
    root.setContentDescription(mainComponentName);
    activity.setContentView(root);
  }

  public void onResume() { getReactHost().onHostResume(activity); }

  public void onPause() { getReactHost().onHostPause(); }

  public void onDestroy() { getReactHost().onHostDestroy(); }
}
