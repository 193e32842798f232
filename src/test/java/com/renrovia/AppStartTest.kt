package com.renrovia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.AppUnderTest

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsWithTheHostAndEveryModuleAndView() {
    val app = AppUnderTest()
    assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
    assertEquals(R.style.BootTheme, app.activity.themeResId)
    val host = app.host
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
