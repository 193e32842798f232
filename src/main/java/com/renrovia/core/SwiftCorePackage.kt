/*
 * Registers the app's native modules and native list view managers with React Native.
 * createNativeModules builds one new instance of every module, all bound to the same application
 * context. createViewManagers returns the row, channel and category list managers cast to the
 * ViewManager list type that ReactPackage declares; the cast is unchecked, so each entry must
 * really be a ViewManager over some View.
 */
package com.renrovia.core

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.renrovia.matchalerts.MatchAlertsModule
import com.renrovia.timeshift.TimeshiftModule
import com.renrovia.tvlist.KDTVCategoryListManager
import com.renrovia.tvlist.KDTVChannelListManager
import com.renrovia.tvlist.KDTVRowListManager

/**
 * The KDTV Core React package: registers the native modules and the native
 * list view managers.
 */
class SwiftCorePackage : ReactPackage {
    /**
     * Every call constructs fresh module instances. Building TMDbModule and TrackSelectionModule
     * here runs KDTVNativeLoader.ensureLoaded() from their init blocks, so that loader is invoked
     * during package setup rather than on a first JavaScript call.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = mutableListOf(
        SwiftCoreModule(reactContext),
        XtreamCodesModule(reactContext),
        PlexModule(reactContext),
        EmbyModule(reactContext),
        JellyfinModule(reactContext),
        TMDbModule(reactContext),          // TMDb movie details
        EPGModule(reactContext),
        PlaylistModule(reactContext),
        VODModule(reactContext),
        DashboardModule(reactContext),
        WatchProgressModule(reactContext),
        RecentChannelsModule(reactContext),
        SearchHistoryModule(reactContext),
        TrackSelectionModule(reactContext),  // Audio/subtitle pick + overrides
        CatchupModule(reactContext),
        DisplayModeModule(reactContext),
        ThemeModule(reactContext),           // User themes + restart-resume flag
        TimeshiftModule(reactContext),
        MatchAlertsModule(reactContext),
    )

    /** Native list components: row, channel and category lists. */
    @Suppress("UNCHECKED_CAST")
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> =
        listOf(KDTVRowListManager(), KDTVChannelListManager(), KDTVCategoryListManager())
            as List<ViewManager<View, ReactShadowNode<*>>>
}
