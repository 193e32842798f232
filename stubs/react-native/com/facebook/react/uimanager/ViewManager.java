/*
 * Stand-in for React Native's ViewManager (see stubs/react-native/README.md). createView and
 * updateProperties do what Fabric does with a manager: the instance with its React tag as id, then
 * each prop through the delegate and the end of the update transaction.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

import java.util.Map;

public abstract class ViewManager<T extends View, C extends ReactShadowNode<?>> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public ViewManagerDelegate<T> getDelegate() { return null; }

  public void onAfterUpdateTransaction(T view) {}

  public Map<String, Object> getExportedCustomDirectEventTypeConstants() { return null; }

  public T createView(int reactTag, ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    return view;
  }

  public void updateProperties(T view, Map<String, Object> props) {
    ViewManagerDelegate<T> delegate = getDelegate();
    for (Map.Entry<String, Object> prop : props.entrySet()) delegate.setProperty(view, prop.getKey(), prop.getValue());
    onAfterUpdateTransaction(view);
  }

  public void receiveCommand(T view, String commandName, ReadableArray args) {
    getDelegate().receiveCommand(view, commandName, args);
  }
}
