/*
 * Sets up the React Native application process. It builds a ReactHost from the autolinked packages
 * plus SwiftCorePackage, and forwards startup and configuration changes to
 * ApplicationLifecycleDispatcher.
 */
package com.renrovia

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.renrovia.core.SwiftCorePackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built once, on first read, and the same host is returned afterwards.
   */
  override val reactHost: ReactHost by lazy {
    createReactHost(applicationContext)
  }

  private fun createReactHost(context: Context): ReactHost {
    val packages = PackageList(this).packages
    // The list from PackageList is extended in place before it is handed to ExpoReactHostFactory.
    packages.add(SwiftCorePackage())
    return ExpoReactHostFactory.getDefaultReactHost(
        context,
        packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // The name uppercases to STABLE, and the fallback is STABLE too, so the level passed on is
    // always STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    // Dispatched last in onCreate, after the release level has been handed on.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  /**
   * Called by the system when the device configuration changes while your
   * component is running; forwards the change to the lifecycle dispatcher.
   *
   * @param newConfig The new device configuration.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
