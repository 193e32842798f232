/* Stand-in for React Native's SimpleViewManager (see stubs/react-native/README.md). */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends BaseViewManager<T, ReactShadowNode<?>> {}
