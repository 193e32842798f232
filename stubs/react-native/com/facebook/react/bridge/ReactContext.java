/*
 * Stand-in for React Native's ReactContext (see stubs/react-native/README.md): a Context wrapper
 * that reaches the JS side, a list of JSListeners, and keeps the host's lifecycle listeners.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

  /** The JS side: device events arrive with viewId -1, view events with the view's id. */
  public interface JSListener {
    void onEvent(String name, int viewId, Object data);
  }

  /** State shared by the application context and every themed context made from it. */
  static final class Shared {
    final List<JSListener> js = new CopyOnWriteArrayList<>();
    final List<LifecycleEventListener> lifecycle = new CopyOnWriteArrayList<>();
    volatile Activity activity;
    volatile boolean active;
  }

  final Shared shared;

  ReactContext(Context base, Shared shared) {
    super(base);
    this.shared = shared;
  }

  /** A context over base that shares the JS side and lifecycle of another. */
  protected ReactContext(Context base, ReactContext sharesWith) {
    this(base, sharesWith.shared);
  }

  public void addJSListener(JSListener listener) { shared.js.add(listener); }

  public void emitDeviceEvent(String eventName, Object data) { sendToJS(eventName, -1, data); }

  public void sendToJS(String eventName, int viewId, Object data) {
    for (JSListener listener : shared.js) listener.onEvent(eventName, viewId, data);
  }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> type) {
    if (type != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("No JS module " + type.getName());
    }
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = this::emitDeviceEvent;
    return (T) emitter;
  }

  public boolean hasActiveReactInstance() { return shared.active; }

  public Activity getCurrentActivity() { return shared.activity; }

  public void addLifecycleEventListener(LifecycleEventListener listener) { shared.lifecycle.add(listener); }

  public void removeLifecycleEventListener(LifecycleEventListener listener) { shared.lifecycle.remove(listener); }

  public void onHostResume(Activity activity) {
    shared.activity = activity;
    for (LifecycleEventListener listener : shared.lifecycle) listener.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : shared.lifecycle) listener.onHostPause();
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : shared.lifecycle) listener.onHostDestroy();
    shared.activity = null;
  }
}
