/* Stand-in for React Native's BaseViewManager (see stubs/react-native/README.md). */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class BaseViewManager<T extends View, C extends ReactShadowNode<?>> extends ViewManager<T, C> {}
