/*
 * Exercises each bridge module registered for the native core: it invokes every @ReactMethod by
 * reflection with a test promise and compares how that promise settles. The core used here answers
 * every call with a JSON object holding the call name and its argument list. `answer` builds that
 * expected resolution, and `normal` re-serialises the actual one so that formatting cannot cause a
 * mismatch. `checkCalls` drives most tests: it derives positional arguments from parameter types,
 * checks the answer, and blanks one String argument per module to check the rejection. The other
 * tests cover startup files, EPG path defaults, null pass-through, each module's resolveJson error
 * rule and exceptions thrown while settling.
 */
package com.renrovia.core

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppUnderTest
import testing.AppUnderTest.Settled
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The modules SwiftCorePackage registers, answered by the native core stand-in. */
@RunWith(RobolectricTestRunner::class)
class NativeCoreModulesTest {
  /**
   * JUnit builds a new test instance for each test method, so every test gets its own app and
   * module instances.
   */
  private val app = AppUnderTest()

  private fun method(module: String, name: String) = app.module<Any>(module).javaClass.methods
    .single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }

  /** Calls a @ReactMethod as the bridge does (by reflection), with a promise of the test's own. */
  private fun call(module: String, name: String, vararg args: Any?): Settled =
    app.call { promise -> method(module, name).invoke(app.module<Any>(module), *args, promise) }

  /** Arguments made from the parameter types, each telling its position. */
  private fun argsFor(module: String, name: String) =
    method(module, name).parameterTypes.dropLast(1).mapIndexed { i, type ->
      when (type) {
        // The Promise parameter was dropped above, so only the bridge arguments are built. For
        // (String, Int, Double, Boolean) this yields "v1", 2, 2.5, false. Any type other than
        // String, Int and Double gets a Boolean that is true at even indices.
        String::class.java -> "v${i + 1}"
        Int::class.java -> i + 1
        Double::class.java -> i + 0.5
        else -> i % 2 == 0
      }
    }

  /** The stand-in's answer for call with args, as it resolves. */
  private fun answer(call: String, args: List<Any?>) =
    Settled(JSONObject().put("call", call).put("args", JSONArray(args)).toString())

  /**
   * Re-parses a resolved JSON string and prints it again, so expected and actual both pass through
   * JSONObject. A resolved value that is not a String becomes null.
   */
  private fun Settled.normal() = copy(value = (value as? String)?.let { JSONObject(it).toString() })

  /**
   * Each method ("name", or "name=external" when the external fun is named otherwise) resolves with the
   * answer for its external; then a blank first String of the first such method rejects with code
   * (resolves raw when code is null).
   */
  private fun checkCalls(module: String, code: String?, vararg methods: String) {
    // Only the first method with a String parameter gets the blank-argument check; the assertion
    // after the loop requires that at least one method had one.
    var blankTried = false
    // Without '=' both substringBefore and substringAfter return the whole entry, so name and
    // external are the same.
    for ((name, external) in methods.map { it.substringBefore('=') to it.substringAfter('=') }) {
      val args = argsFor(module, name)
      // The method name is the assertion message, which identifies the failing method in a long
      // list.
      assertEquals(name, answer("$module.$external", args), call(module, name, *args.toTypedArray()).normal())
      // -1 when the method takes no String, which skips the blank check for it.
      val s = args.indexOfFirst { it is String }
      if (blankTried || s < 0) continue
      blankTried = true
      // The argument position in the message is 1-based: a blank first argument (s = 0) yields
      // "argument 1 is empty".
      val error = "{\"error\":\"$external: argument ${s + 1} is empty\"}"
      // A single space is used rather than "", so a whitespace-only value must count as empty.
      val blank = call(module, name, *args.toMutableList().also { it[s] = " " }.toTypedArray())
      // A null code means the module resolves the error JSON as its value instead of rejecting
      // with it as the message.
      assertEquals(if (code == null) Settled(error) else Settled(null, code, error), blank)
    }
    assertTrue(blankTried)
  }

  private fun flushedDefaults(file: File): String {
    // Polls up to 10 000 until the file parses as JSON, because the flush may finish after pause
    // or destroy return.
    assertTrue(app.runUntil(10_000) { runCatching { JSONObject(file.readText()) }.isSuccess })
    return JSONObject(file.readText()).toString()
  }

  @Test
  fun swiftCoreCopiesTheCertificatesSetsUpTheCoreAndFlushesOnPauseAndDestroy() {
    val files = app.context.filesDir
    val cert = File(files, "cacert.pem")
    // The bundled cacert.pem asset must already be copied byte for byte into filesDir when the app
    // is up.
    assertArrayEquals(app.context.assets.open("cacert.pem").use { it.readBytes() }, cert.readBytes())
    // The defaults written on flush must match the certificate path, files directory and cache
    // directory exactly.
    val told = JSONObject().put("certsPath", cert.absolutePath).put("storagePath", files.absolutePath)
      .put("cacheBasePath", app.context.cacheDir.absolutePath).toString()
    val defaults = File(files, "defaults.json")
    // Nothing is written before the first pause; the file appears only on a flush.
    assertFalse(defaults.exists())
    app.controller.pause()
    assertEquals(told, flushedDefaults(defaults))
    // Deleting the file lets the destroy step prove that it writes the file again on its own.
    assertTrue(defaults.delete())
    app.controller.stop().destroy()
    assertEquals(told, flushedDefaults(defaults))
  }

  @Test
  fun xtreamCodesCalls() = checkCalls(
    "XtreamCodesModule", "XTREAM_SWIFT_ERROR", "authenticate", "getLiveCategories", "getLiveStreams",
    "getVODCategories", "getVODStreams", "getVODInfo", "getSeriesCategories", "getSeries", "getSeriesInfo",
    "getPendingMigrations",
  )

  @Test
  fun plexCalls() = checkCalls(
    "PlexModule", "PLEX_SWIFT_ERROR", "getLibraries", "loadMovies", "loadTVShows", "loadSeasons", "loadEpisodes",
    "getContinueWatching", "getRecentlyAdded", "getRecentlyReleased", "getLibraryHubs", "authenticate", "getVersions",
    "getMetadata", "updateWatchProgress",
  )

  @Test
  fun embyCalls() = checkCalls(
    "EmbyModule", "EMBY_SWIFT_ERROR", "authenticate", "login", "connectAuthenticate", "connectExchangeToken",
    "connectGetServers", "getLibraries", "loadItems", "loadMovies", "loadTVShows", "loadEpisodes", "loadCollections",
    "getItem", "updateWatchProgress",
  )

  @Test
  fun jellyfinCalls() = checkCalls(
    "JellyfinModule", "JELLYFIN_SWIFT_ERROR", "authenticate", "getLibraries", "loadMovies", "loadTVShows",
    "loadSeasons", "loadEpisodes", "getItem", "updateWatchProgress", "search",
  )

  @Test
  fun tmdbDetails() = checkCalls("TMDbModule", "TMDB_SWIFT_ERROR", "fetchMovieDetails")

  /**
   * Entries with '=' give the JS name, then the core's call: "loadPlaylistData=loadData" expects
   * the answer call "PlaylistModule.loadData".
   */
  @Test
  fun playlistsAndLiveIndex() = checkCalls(
    "PlaylistModule", "PLAYLIST_SWIFT_ERROR", "loadPlaylistData=loadData", "getAllPlaylists=getAll",
    "checkPlaylistForVOD=checkForVOD", "getActiveSelection", "setActiveSelection", "deletePlaylist=delete",
    "addXtreamPlaylist=addXtream", "addM3UPlaylist=addM3U", "addPlexPlaylist=addPlex", "addEmbyPlaylist=addEmby",
    "addJellyfinPlaylist=addJellyfin", "addSiloPlaylist=addSilo", "addStremioPlaylist=addStremio",
    "updatePlaylist=update", "liveIndexPrepareData=liveIndexPrepare", "liveIndexChannels=liveIndexGetChannels",
    "liveIndexSearchChannels=liveIndexSearch", "liveIndexFind=liveIndexFindChannels",
  )

  @Test
  fun vodCalls() = checkCalls(
    "VODModule", "VOD_SWIFT_ERROR", "getVODCategories=getCategories", "loadVODMovies=loadMovies",
    "loadVODTVShows=loadTVShows", "getVODMovieDetail=getMovieDetail", "getVODSeriesDetail=getSeriesDetail",
    "getVODSeriesDetailFocused=getSeriesDetailFocused", "getVODSeasonEpisodes=getSeasonEpisodes",
    "getVODPlaybackStreamInfo=getPlaybackStreamInfo", "searchVOD=search",
  )

  /**
   * This module rejects with DASHBOARD_ERROR. Several externals keep a prefix, such as
   * "removeSyncedPlaylist=dashboardRemoveSyncedPlaylist".
   */
  @Test
  fun accountDashboard() = checkCalls(
    "DashboardModule", "DASHBOARD_ERROR", "dashboardLinkDevice=linkDevice",
    "dashboardSignInWithCustomToken=signInWithCustomToken", "dashboardGetStatus=getStatus", "dashboardPushProfile",
    "dashboardDeleteProfile", "dashboardPullProfiles", "dashboardPushPlaylistEditorPreferences",
    "dashboardPushProfileSettings", "dashboardPullProfileSettings", "dashboardPullCollectionsLayout",
    "dashboardPushCollectionsLayout", "dashboardSignOut=signOut", "dashboardPairTV=pairTv", "dashboardSignIn=signIn",
    "dashboardCreateAccount=createAccount", "dashboardSubscriptionDetails=subscriptionDetails",
    "dashboardSyncNow=syncNow", "dashboardPullAddons", "dashboardPushAllAddons", "dashboardSyncEPGSources",
    "dashboardPullDeletedProfiles", "libraryPull=pullLibrary", "libraryPushItem=pushLibraryItem",
    "libraryDeleteItem=deleteLibraryItem", "removeSyncedPlaylist=dashboardRemoveSyncedPlaylist",
    "showHiddenPlaylist=dashboardShowHiddenPlaylist", "cleanUpWatchHistory=watchHistoryCleanup",
    "repairWatchProgressFromThisDevice=dashboardRepairWatchProgress",
    "pruneWatchHistoryOlderThan=watchHistoryPruneOlderThan", "profileGetActive", "profileSetActive",
  )

  @Test
  fun watchProgress() = checkCalls(
    "WatchProgressModule", "WATCH_PROGRESS_SWIFT_ERROR", "getProgress=get", "getAllProgress=getAll",
    "updateProgress=update", "deleteProgress=delete", "getSuppressedKeys",
    "setContinueWatchingSuppressed=setSuppressed",
    "importSyncEntries=importEntries", "repairProviderIdentifiers=repairIdentifiers",
  )

  @Test
  fun recentChannels() = checkCalls(
    "RecentChannelsModule", "RECENT_CHANNELS_SWIFT_ERROR", "getRecentChannels=getAll", "addRecentChannel=add",
    "removeRecentChannel=remove", "clearRecentChannels=clear",
  )

  @Test
  fun searchHistory() = checkCalls(
    "SearchHistoryModule", "SEARCH_HISTORY_SWIFT_ERROR", "getRecentSearches=getRecent",
    "getTrendingSearches=getTrending", "addSearch=add", "removeSearch=remove", "clearAllSearches=clearAll",
  )

  @Test
  fun trackSelection() = checkCalls(
    "TrackSelectionModule", "TRACKS_SWIFT_ERROR", "loadPreferences=getPreferences", "savePreferences=setPreferences",
    "select=selectTracks", "loadLanguageOptions=languageOptions", "rememberOverride=recordOverride",
  )

  /** buildCatchupURL resolves the core's answer raw, an error answer too. */
  @Test
  fun catchupUrl() = checkCalls("CatchupModule", null, "buildCatchupURL=buildCatchupUrl")

  @Test
  fun epgInitializeParseRangeAndCurrent() {
    val epg = "EPGModule"
    assertEquals(answer("$epg.initialize", listOf("/db")), call(epg, "initializeEPG", "/db").normal())
    assertEquals(
      answer("$epg.parseAndStore", listOf("/g.xml", "/db")),
      call(epg, "parseAndStoreEPG", "/g.xml", "/db").normal(),
    )
    // The Double times reach the core as whole longs with the fraction dropped: 1700000000000.9
    // becomes 1700000000000, not rounded up.
    assertEquals(
      answer("$epg.getProgramsForRange", listOf("[\"c1\"]", 1700000000000L, 1700000360000L, "/db", "[\"s1\"]")),
      call(epg, "getProgramsForRange", "[\"c1\"]", 1700000000000.9, 1700000360000.2, "/db", "[\"s1\"]").normal(),
    )
    assertEquals(
      answer("$epg.getCurrentPrograms", listOf("[\"c1\"]", "/db", "[\"s1\"]")),
      call(epg, "getCurrentPrograms", "[\"c1\"]", "/db", "[\"s1\"]").normal(),
    )
    val error = "{\"error\":\"getCurrentPrograms: argument 1 is empty\"}"
    // An empty first argument rejects before the core is called. The call also passes null for the
    // last argument.
    assertEquals(Settled(null, "EPG_SWIFT_ERROR", error), call(epg, "getCurrentPrograms", "", "/db", null))
  }

  @Test
  fun epgCallsWithoutADatabasePathUseTheCacheDirectoryDatabase() {
    // A null database path is replaced by epg_database.sqlite in the cache directory.
    val db = File(app.context.cacheDir, "epg_database.sqlite").absolutePath
    val epg = "EPGModule"
    assertEquals(answer("$epg.initialize", listOf(db)), call(epg, "initializeEPG", null).normal())
    assertEquals(
      answer("$epg.parseAndStore", listOf("/g.xml", db)),
      call(epg, "parseAndStoreEPG", "/g.xml", null).normal(),
    )
    // 10.5 and 20.5 arrive as 10 and 20, and the trailing null is passed through unchanged.
    assertEquals(
      answer("$epg.getProgramsForRange", listOf("[]", 10, 20, db, null)),
      call(epg, "getProgramsForRange", "[]", 10.5, 20.5, null, null).normal(),
    )
    assertEquals(
      answer("$epg.getCurrentPrograms", listOf("[]", db, null)),
      call(epg, "getCurrentPrograms", "[]", null, null).normal(),
    )
  }

  @Test
  fun nullArgumentsReachTheCoreAsNull() {
    // Targets read "Module.name" with an optional "=external" suffix; each argument list includes
    // nulls that must arrive at the core as null.
    for ((target, args) in listOf<Pair<String, List<Any?>>>(
      "XtreamCodesModule.getLiveStreams" to listOf("s", "u", "p", null),
      "EmbyModule.loadEpisodes" to listOf("s", "k", "u", "series", null, 20, 0),
      "TMDbModule.fetchMovieDetails" to listOf("k", "Heat", 1995, null),
      "PlaylistModule.setActiveSelection" to listOf(null, null),
      "VODModule.loadVODMovies=loadMovies" to listOf("src", null, 50, 0),
      "WatchProgressModule.updateProgress=update" to listOf("{}", 1.5, 90.5, null),
      "SearchHistoryModule.getRecentSearches=getRecent" to listOf(null, 10),
      "TrackSelectionModule.rememberOverride=recordOverride" to listOf("audio", null, true, null, null),
    )) {
      // "VODModule.loadVODMovies=loadMovies" is cut at '=' to "VODModule.loadVODMovies", then
      // split into module and bridge name.
      val (module, name) = target.substringBefore('=').split('.')
      // After '=' comes "loadMovies", which has no '.', so it is kept whole.
      // "XtreamCodesModule.getLiveStreams" has no '=', so the whole target is kept and then cut to
      // "getLiveStreams".
      val external = target.substringAfter('=').substringAfter('.')
      assertEquals(target, answer("$module.$external", args), call(module, name, *args.toTypedArray()).normal())
    }
  }

  /**
   * Which answers reject (with the module's code, checked per module above): {"error": anywhere ("contains"), only
   * as the prefix, or DashboardModule's pair (a leading "error" key and "error": anywhere). The stand-in's
   * answers cannot show these apart, so the module's own resolveJson gets them.
   */
  @Test
  fun eachModuleRejectsByItsOwnErrorMarker() {
    // The error object is nested inside an array, so only a search anywhere in the text finds it;
    // the text does not begin with it.
    val nested = "[{\"error\":1}]"
    // A space before the colon defeats the prefix rule, while the nested error object still
    // matches the "contains" and "pair" rules.
    val spaced = "{\"error\" :1,\"at\":{\"error\":2}}"
    for ((module, rule) in listOf(
      "XtreamCodesModule" to "contains", "PlexModule" to "contains", "EmbyModule" to "prefix",
      "JellyfinModule" to "contains", "TMDbModule" to "contains", "EPGModule" to "prefix",
      "PlaylistModule" to "contains", "VODModule" to "prefix", "DashboardModule" to "pair",
      "WatchProgressModule" to "contains", "RecentChannelsModule" to "contains", "SearchHistoryModule" to "contains",
      "TrackSelectionModule" to "contains",
    )) {
      // Accessibility is forced on so resolveJson can be invoked whether or not it is public.
      val resolveJson = app.module<Any>(module).javaClass
        .getDeclaredMethod("resolveJson", String::class.java, Promise::class.java).apply { isAccessible = true }
      // "nested" rejects only under "contains"; "spaced" rejects under every rule except "prefix".
      for ((text, rejects) in listOf(nested to (rule == "contains"), spaced to (rule != "prefix"))) {
        val settled = app.call { resolveJson.invoke(app.module<Any>(module), text, it) }
        // A rejection carries the answer text as its message, and a resolution leaves the message
        // null.
        assertEquals("$module $text", if (rejects) text else null, settled.message)
      }
    }
  }

  /** Whatever the try block throws (the native call, or here the promise's resolve) rejects with JNI_ERROR. */
  @Test
  fun anErrorThrownWhileSettlingRejectsWithJniError() {
    for ((module, name) in listOf(
      "XtreamCodesModule" to "getPendingMigrations", "PlexModule" to "getLibraries", "EmbyModule" to "login",
      "JellyfinModule" to "search", "TMDbModule" to "fetchMovieDetails", "EPGModule" to "initializeEPG",
      "PlaylistModule" to "getAllPlaylists", "VODModule" to "searchVOD", "DashboardModule" to "dashboardSyncNow",
      "WatchProgressModule" to "getSuppressedKeys", "RecentChannelsModule" to "clearRecentChannels",
      "SearchHistoryModule" to "clearAllSearches", "TrackSelectionModule" to "select",
      "CatchupModule" to "buildCatchupURL",
    )) {
      val thrown = IllegalStateException("the JS side is gone")
      // A concurrent list, because reject may be called from a worker thread while the test thread
      // reads the list.
      val rejected = CopyOnWriteArrayList<Pair<String, Throwable>>()
      val promise = object : Promise {
        override fun resolve(value: Any?) = throw thrown
        // A message-only rejection is wrapped in an Error so that both reject overloads fit one
        // list.
        override fun reject(code: String, message: String?) { rejected += code to Error(message) }
        override fun reject(code: String, throwable: Throwable) { rejected += code to throwable }
      }
      method(module, name).invoke(app.module<Any>(module), *argsFor(module, name).toTypedArray(), promise)
      // Waits for the first rejection, then keeps running briefly so that any second settle
      // attempt would also be recorded.
      app.runUntil(10_000) { rejected.isNotEmpty() }
      app.runFor(20)
      // Exactly one rejection is allowed, with code JNI_ERROR and the very exception that resolve
      // threw.
      assertEquals(module, listOf("JNI_ERROR" to thrown), rejected)
    }
  }
}
