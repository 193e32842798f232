/* Stand-in for React Native's DeviceEventManagerModule (see stubs/react-native/README.md). */
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  /** The JS module that device events are emitted through. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
