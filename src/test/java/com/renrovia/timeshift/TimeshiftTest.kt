/*
 * Runs TimeshiftModule against a loopback HttpServer that serves fixed pages and keeps each
 * connection open until `hold` is released, as a live feed does. A generator builds MPEG-TS input
 * to record. Tests start a session, wait for the recorded window, fetch the local session URL with
 * full, ranged, HEAD and unknown-session requests, then seek and stop. Other tests check that
 * non-TS or missing sources are refused and that the tier and its minutes follow memory, TV mode
 * and the low-RAM flag.
 */
package com.renrovia.timeshift

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.bridge.ReadableMap
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testing.AppUnderTest
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TimeshiftTest {
  private val app = AppUnderTest()
  private val timeshift = app.module<TimeshiftModule>("TimeshiftModule")
  private val hold = CountDownLatch(1)
  private val pages = HashMap<String, Pair<String, ByteArray>>()
  /** Serves each page and then holds the connection open, as a live source does. */
  private val source = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { ex ->
      val (type, body) = pages[ex.requestURI.path] ?: ("" to ByteArray(0))
      try {
        ex.responseHeaders.add("Content-Type", type)
        // A length of -1 sends no body for the 404, and a length of 0 sends a chunked body of any
        // size for the 200.
        ex.sendResponseHeaders(if (type.isEmpty()) 404 else 200, if (type.isEmpty()) -1 else 0)
        ex.responseBody.write(body)
        ex.responseBody.flush()
        // Keeps the response open for up to 30 seconds after the page is sent.
        hold.await(30, TimeUnit.SECONDS)
      } catch (_: java.io.IOException) {
      } finally {
        ex.close()
      }
    }
    // A cached pool lets new requests be served while earlier connections are still held open.
    executor = Executors.newCachedThreadPool()
    start()
  }

  @After fun stopSource() {
    hold.countDown()
    source.stop(0)
  }

  private fun sourceUrl(path: String) = "http://127.0.0.1:${source.address.port}$path"

  /** A 25 fps video PES per packet, with a random-access keyframe each second, from PTS 90000. */
  private fun transportStream(seconds: Int) = ByteArray(seconds * 25 * 188).also { out ->
    for (frame in 0 until seconds * 25) {
      // A fresh 188-byte packet, with 0xFF filling every byte that the code below does not set.
      val p = out.copyOfRange(0, 188).apply { fill(0xFF.toByte()) }
      // Frames 0, 25, 50 and so on are keyframes, one per second at 25 fps.
      val key = frame % 25 == 0
      p[0] = 0x47; p[1] = 0x41; p[2] = 0x00; p[3] = if (key) 0x30 else 0x10
      var i = 4
      // Keyframe packets insert two bytes before the PES, so the PES starts at offset 6 instead of
      // 4.
      if (key) { p[4] = 1; p[5] = 0x40; i = 6 }
      // Each frame adds 3 600 ticks of a 90 kHz clock, which is 1/25 s: frame 25 has PTS 180 000,
      // one second after the first frame.
      val pts = 90_000L + frame * 3_600L
      // The PTS is spread over the last five entries by shifts of 29, 22, 14, 7 and 1 bits, with
      // the low bit set in three of them.
      val pes = intArrayOf(0, 0, 1, 0xE0, 0, 0, 0x80, 0x80, 5, (0x21 or (pts shr 29 and 0x0e).toInt()),
        (pts shr 22).toInt(), (pts shr 14).toInt() and 0xfe or 1, (pts shr 7).toInt(), (pts shl 1).toInt() and 0xfe or 1)
      pes.forEachIndexed { k, v -> p[i + k] = v.toByte() }
      // Packet k is placed at byte k × 188, so a byte offset maps directly to a frame.
      p.copyInto(out, frame * 188)
    }
  }

  /**
   * Allows 20 000 for start, which reads from the source before settling.
   */
  private fun start(path: String) = app.call(20_000) { timeshift.start(sourceUrl(path), null, 60, it) }

  private fun window(id: String) = (app.call { timeshift.window(id, it) }.value as ReadableMap?)?.toHashMap()

  private fun get(url: String, method: String = "GET", range: String? = null) =
    (URL(url).openConnection() as HttpURLConnection).apply {
      requestMethod = method
      readTimeout = 10_000
      range?.let { setRequestProperty("Range", it) }
    }

  @Test
  fun recordsServesSeeksAndStops() {
    val ts = transportStream(10)
    pages["/live.ts"] = "video/mp2t" to ts
    // Without TV mode or memory settings, the tier is standard with 30 minutes.
    assertEquals(mapOf("tier" to "standard", "maxMinutes" to 30), timeshift.constants)
    val started = (start("/live.ts").value as ReadableMap).toHashMap()
    val id = started["sessionId"] as String
    val url = started["url"] as String
    assertTrue(url, url.matches(Regex("http://127\\.0\\.0\\.1:\\d+/ts/$id/0")))
    assertTrue(ShadowLog.getLogsForTag("Timeshift").any { it.msg.startsWith("recording up to 30 min") })

    // 250 frames span 0 to 249 × 0.04 = 9.96 s, measured from the first PTS.
    assertTrue(app.runUntil(10_000) { window(id) == mapOf("windowStart" to 0.0, "liveEdge" to 9.96) })
    get(url).run {
      assertEquals(200, responseCode)
      assertArrayEquals(ts, inputStream.readNBytes(ts.size))
      disconnect()
    }
    get(url, range = "bytes=1000-").run {
      // A open-ended range from byte 1000 answers 206 and starts at byte 1000 of the recording.
      assertEquals(206, responseCode)
      assertArrayEquals(ts.copyOfRange(1000, 1188), inputStream.readNBytes(188))
      disconnect()
    }
    assertEquals(200, get(url, "HEAD").responseCode)
    assertEquals(404, get(url.replace(id, "unknown")).responseCode)

    val seek = (app.call { timeshift.seek(id, 5.5, it) }.value as ReadableMap).toHashMap()
    // Seeking to 5.5 s snaps back to the keyframe at 5.0 s, since keyframes fall on whole seconds.
    assertEquals(5.0, seek["startTime"])
    get(seek["url"] as String).run {
      // The seek URL starts at frame 125 (5 s × 25 fps), which is byte 125 × 188.
      assertArrayEquals(ts.copyOfRange(125 * 188, 126 * 188), inputStream.readNBytes(188))
      disconnect()
    }

    timeshift.stop(id)
    // The JDK's HttpURLConnection.disconnect waits for the recorder's blocked read: a live source
    // would send more, this one ends its response.
    hold.countDown()
    // After stop the session disappears: window is null and its URL answers 404.
    assertTrue(app.runUntil(10_000) { window(id) == null && get(url).responseCode == 404 })
  }

  @Test
  fun sourcesThatAreNotMpegTsAndUnknownSessionsAreRefused() {
    pages["/playlist.m3u8"] = "application/vnd.apple.mpegurl" to "#EXTM3U\n".toByteArray()
    pages["/noise"] = "video/mp2t" to ByteArray(640 * 1024)
    for ((path, message) in listOf(
      "/playlist.m3u8" to "Not an MPEG-TS stream", "/noise" to "Not an MPEG-TS stream", "/gone" to "HTTP 404",
    )) {
      // Both an HLS playlist and 640 KiB of 0x00 bytes served as video/mp2t are refused as not
      // MPEG-TS. A missing page reports its HTTP status, all under the code UNAVAILABLE.
      assertEquals(AppUnderTest.Settled(null, "UNAVAILABLE", message), start(path))
    }
    // Unknown sessions reject a seek with NO_SESSION and report no window.
    assertEquals("NO_SESSION", app.call { timeshift.seek("unknown", 1.0, it) }.code)
    assertNull(window("unknown"))
  }

  @Test
  fun tierFollowsMemoryTvAndLowRam() {
    val context = app.context
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // With 3 GiB of memory in TV mode the tier is high with 40 minutes; setting the low-RAM flag
    // then gives the low tier with 10.
    shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 3L shl 30 })
    val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    assertEquals(mapOf("tier" to "high", "maxMinutes" to 40), TimeshiftModule(context).constants)
    shadowOf(activityManager).setIsLowRamDevice(true)
    assertEquals(mapOf("tier" to "low", "maxMinutes" to 10), TimeshiftModule(context).constants)
  }
}
