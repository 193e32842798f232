/* Stand-in for React Native's ReleaseLevel (see stubs/react-native/README.md). */
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
