/* Stand-in for Expo's application lifecycle dispatcher (see stubs/react-native/README.md): no Expo module is present to hear it. */
package integration

import android.app.Application
import android.content.res.Configuration

object LifecycleDispatcher {
  fun dispatchCreate(application: Application) {}

  fun dispatchConfigurationChanged(application: Application, newConfig: Configuration) {}
}
