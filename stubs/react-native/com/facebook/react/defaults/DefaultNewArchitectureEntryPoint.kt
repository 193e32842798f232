/* Stand-in for React Native's DefaultNewArchitectureEntryPoint (see stubs/react-native/README.md). */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  /** The release level handed on at start, kept for whoever asks. */
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  val fabricEnabled: Boolean = true
}
