/*
 * Stand-in for React Native's ReactHost (see stubs/react-native/README.md). On first start it makes
 * one ReactApplicationContext and asks every package once for its native modules and view
 * managers, kept by getName().
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ReactShadowNode;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactHost {
  private final Context context;
  private final List<ReactPackage> packages;
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private final Map<String, ViewManager<View, ReactShadowNode<?>>> viewManagers = new LinkedHashMap<>();
  private ReactApplicationContext reactContext;

  public ReactHost(Context context, List<ReactPackage> packages) {
    this.context = context;
    this.packages = new ArrayList<>(packages);
  }

  /**
   * React Native's start runs in the background and returns a task. This one builds the context
   * and modules on the calling thread before returning, and returns nothing.
   */
  public synchronized void start() {
    if (reactContext != null) return;
    ReactApplicationContext created = new ReactApplicationContext(context);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(created)) modules.put(module.getName(), module);
      for (ViewManager<View, ReactShadowNode<?>> manager : reactPackage.createViewManagers(created)) {
        viewManagers.put(manager.getName(), manager);
      }
    }
    for (NativeModule module : modules.values()) module.initialize();
    created.setActive(true);
    reactContext = created;
  }

  public synchronized ReactContext getCurrentReactContext() { return reactContext; }

  public synchronized Map<String, NativeModule> getNativeModules() { return new LinkedHashMap<>(modules); }

  public synchronized Map<String, ViewManager<View, ReactShadowNode<?>>> getViewManagers() {
    return new LinkedHashMap<>(viewManagers);
  }

  public void onHostResume(Activity activity) { if (reactContext != null) reactContext.onHostResume(activity); }

  public void onHostPause() { if (reactContext != null) reactContext.onHostPause(); }

  public void onHostDestroy() { if (reactContext != null) reactContext.onHostDestroy(); }
}
