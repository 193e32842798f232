/*
 * Stand-in for React Native's BaseViewManagerDelegate, which the app's delegates extend (see
 * stubs/react-native/README.md). It keeps the manager in mViewManager and ignores the props and
 * commands it does not know.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

@SuppressWarnings("rawtypes")
public class BaseViewManagerDelegate implements ViewManagerDelegate<View> {
  protected final BaseViewManager mViewManager;

  public BaseViewManagerDelegate(BaseViewManager viewManager) {
    this.mViewManager = viewManager;
  }

  @Override public void setProperty(View view, String propName, Object value) {}

  @Override public void receiveCommand(View view, String commandName, ReadableArray args) {}
}
