/* Stand-in for Expo's ApplicationLifecycleDispatcher (see stubs/react-native/README.md): no Expo module is present to hear it. */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
