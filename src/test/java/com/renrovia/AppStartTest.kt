package com.renrovia

import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsWithTheHostAndEveryModuleAndView() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    assertEquals(R.style.BootTheme, activity.themeResId)
    val host = (app as ReactApplication).reactHost
    assertTrue(host.currentReactContext!!.hasActiveReactInstance())
    assertEquals(
      listOf(
        "SwiftCoreModule", "XtreamCodesModule", "PlexModule", "EmbyModule", "JellyfinModule", "TMDbModule",
        "EPGModule", "PlaylistModule", "VODModule", "DashboardModule", "WatchProgressModule",
        "RecentChannelsModule", "SearchHistoryModule", "TrackSelectionModule", "CatchupModule",
        "DisplayModeModule", "ThemeModule", "TimeshiftModule", "KDTVMatchAlerts",
      ),
      host.nativeModules.keys.toList(),
    )
    assertEquals(listOf("KDTVRowList", "KDTVChannelList", "KDTVCategoryList"), host.viewManagers.keys.toList())
  }
}
