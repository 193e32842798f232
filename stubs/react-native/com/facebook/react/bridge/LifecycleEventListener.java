/* Stand-in for React Native's LifecycleEventListener (see stubs/react-native/README.md). */
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
