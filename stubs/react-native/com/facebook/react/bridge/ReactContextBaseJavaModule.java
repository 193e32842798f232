/* Stand-in for React Native's ReactContextBaseJavaModule (see stubs/react-native/README.md). */
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  public final ReactApplicationContext getReactApplicationContext() { return reactContext; }

  /** Constants JavaScript reads at start; null when the module has none. */
  public Map<String, Object> getConstants() { return null; }

  @Override public void initialize() {}

  @Override public void invalidate() {}
}
