/* Stand-in for React Native's DefaultNewArchitectureEntryPoint (see stubs/react-native/README.md). */
package com.facebook.react.defaults

import release.ReleaseStage

object DefaultNewArchitectureEntryPoint {
  /** The release stage handed on at start, kept for whoever asks. */
  var releaseStage: ReleaseStage? = null
    private set

  val fabricEnabled: Boolean = true

  fun e(stage: ReleaseStage) {
    releaseStage = stage
  }
}
