/*
 * Stand-in for React Native's ViewManagerDelegate (see stubs/react-native/README.md): setProperty
 * applies a prop, receiveCommand runs a view command. Contravariant, so a delegate for View serves
 * any view type.
 */
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.ReadableArray

interface ViewManagerDelegate<in T : View> {
  fun setProperty(view: T, propName: String, value: Any?)

  fun receiveCommand(view: T, commandName: String, args: ReadableArray)
}
