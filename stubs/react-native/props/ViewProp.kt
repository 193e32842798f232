/* Stand-in for React Native's view-prop annotation (see stubs/react-native/README.md): names a setter's prop and its default. */
package props

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ViewProp(
  val name: String,
  val defaultBoolean: Boolean = false,
  val defaultDouble: Double = 0.0,
  val defaultInt: Int = 0,
)
