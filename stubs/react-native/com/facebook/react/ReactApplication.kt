/* Stand-in for React Native's ReactApplication (see stubs/react-native/README.md). */
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
