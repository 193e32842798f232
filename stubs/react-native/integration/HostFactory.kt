/* Stand-in for React Native's default host factory (see stubs/react-native/README.md). */
package integration

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object HostFactory {
  fun createHost(context: Context, packages: List<ReactPackage>): ReactHost = ReactHost(context, packages)
}
