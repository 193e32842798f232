/* Stand-in for React Native's NativeModule (see stubs/react-native/README.md). */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void initialize();

  void invalidate();
}
