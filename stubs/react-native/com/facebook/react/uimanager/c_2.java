/*
 * Stand-in for React Native's base view-manager delegate, under the minified name the app's
 * delegates extend (see stubs/react-native/README.md). It keeps the manager in field a and ignores
 * the props and commands it does not know.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

@SuppressWarnings("rawtypes")
public class c_2 implements ViewManagerDelegate<View> {
  protected final BaseViewManager a;

  public c_2(BaseViewManager manager) {
    this.a = manager;
  }

  @Override public void c(View view, String name, Object value) {}

  @Override public void d(View view, String commandName, ReadableArray args) {}
}
