/* Stand-in for React Native's ReactProp (see stubs/react-native/README.md): names a setter's prop and its default. */
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactProp(
  val name: String,
  val defaultBoolean: Boolean = false,
  val defaultDouble: Double = 0.0,
  val defaultInt: Int = 0,
)
