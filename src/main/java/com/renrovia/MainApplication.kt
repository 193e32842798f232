/*
 * Sets up the React Native application process. It builds a ReactHost from the autolinked packages
 * plus SwiftCorePackage, and forwards startup and configuration changes to LifecycleDispatcher.
 */
package com.renrovia

import integration.HostFactory
import integration.LifecycleDispatcher
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.G_2
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.renrovia.core.SwiftCorePackage
import release.ReleaseStage

class MainApplication : Application(), ReactApplication {

  /**
   * Built once, on first read, and the same host is returned afterwards.
   */
  override val reactHost: ReactHost by lazy {
    createReactHost(applicationContext)
  }

  private fun createReactHost(context: Context): ReactHost {
    val packages = PackageList(this).packages
    // The list from PackageList is extended in place before it is handed to HostFactory.
    packages.add(SwiftCorePackage())
    return HostFactory.createHost(
        context,
        packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // The name uppercases to STABLE, and the fallback is STABLE too, so the stage passed on is
    // always STABLE.
    val releaseStage = try {
      ReleaseStage.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseStage.STABLE
    }
    DefaultNewArchitectureEntryPoint.e(releaseStage)
    G_2.a(this)
    // Dispatched last in onCreate, after the release stage has been handed on.
    LifecycleDispatcher.dispatchCreate(this)
  }

  /**
   * Called by the system when the device configuration changes while your
   * component is running; forwards the change to the lifecycle dispatcher.
   *
   * @param newConfig The new device configuration.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    LifecycleDispatcher.dispatchConfigurationChanged(this, newConfig)
  }
}
