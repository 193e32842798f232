/*
 * Stand-in for React Native's ViewManagerDelegate (see stubs/react-native/README.md), under the
 * minified member names the app calls: c applies a prop, d runs a view command. Contravariant, so a
 * delegate for View serves any view type.
 */
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.ReadableArray

interface ViewManagerDelegate<in T : View> {
  fun c(view: T, name: String, value: Any?)

  fun d(view: T, commandName: String, args: ReadableArray)
}
