package com.renrovia.core

import com.facebook.react.bridge.ReadableMap
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppUnderTest
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class EPGImportTest {
  private val app = AppUnderTest()
  private val epg = app.module<EPGModule>("EPGModule")
  private val hits = ConcurrentHashMap<String, AtomicInteger>()
  private val pages = HashMap<String, Pair<Int, ByteArray>>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { ex: HttpExchange ->
      hits.getOrPut(ex.requestURI.path) { AtomicInteger() }.incrementAndGet()
      val (code, body) = pages[ex.requestURI.path] ?: (404 to ByteArray(0))
      ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
      ex.responseBody.use { it.write(body) }
    }
    start()
  }

  @After fun stopServer() = server.stop(0)

  private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  private fun load(path: String, timeoutMs: Long = 20_000) =
    app.call(timeoutMs) { epg.loadEPGFromURL(url(path), null, null, it) }

  private val guide = """<?xml version="1.0" encoding="UTF-8"?>
    <tv><channel id="a"><display-name>A</display-name></channel><channel><display-name>no id</display-name></channel>
    <channel id="b"><display-name>B</display-name></channel>
    <programme channel="a" start="20240101000000 +0000" stop="20240101010000 +0000"><title>One</title></programme>
    <programme channel="a" start="20240101010000 +0000"><title>Two</title><actor>X</actor></programme>
    <programme channel="b" stop="20240101010000 +0000"><title>Three</title></programme>
    <programme channel="b"><title>no times</title></programme></tv>""".toByteArray()

  @Test
  fun plainAndGzipGuidesImportWithProgressEvents() {
    val gzip = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(guide) } }.toByteArray()
    pages["/guide.xml"] = 200 to guide
    pages["/guide.xml.gz"] = 200 to gzip
    for ((path, size) in listOf("/guide.xml" to guide.size, "/guide.xml.gz" to gzip.size)) {
      assertEquals(AppUnderTest.Settled("""{"channels":2,"programs":3}"""), load(path))
      val progress = app.eventsNamed("EPGImportProgress").map { (it.data as ReadableMap).toHashMap() }
        .filter { it["url"] == url(path) }
      assertTrue(progress.any { it["bytes"] == size.toDouble() && it["total"] == size.toDouble() })
    }
  }

  @Test
  fun serverErrorsAreRetriedThenGivenUp() {
    pages["/busy"] = 503 to """{"message":"busy"}""".toByteArray()
    val result = load("/busy", 30_000)
    assertEquals("EPG_SWIFT_ERROR", result.code)
    assertEquals("""{"error":"HTTP 503: busy"}""", result.message)
    assertEquals(3, hits["/busy"]!!.get())
  }

  @Test
  fun missingGuideHtmlPageAndForeignRootAreRefusedAtOnce() {
    pages["/gone"] = 404 to "no such guide".toByteArray()
    pages["/page"] = 200 to "<!DOCTYPE HTML><html><body>Download</body></html>".toByteArray()
    pages["/feed"] = 200 to "<?xml version=\"1.0\"?><rss><channel id=\"a\"/></rss>".toByteArray()
    for ((path, message) in listOf(
      "/gone" to "HTTP 404: no such guide",
      "/page" to "EPG download failed: Server returned an HTML page instead of EPG data.",
      "/feed" to "Invalid XMLTV format: Missing XMLTV root element or DOCTYPE",
    )) {
      val result = load(path)
      assertEquals("EPG_SWIFT_ERROR", result.code)
      assertTrue(result.message, result.message!!.startsWith("""{"error":"$message"""))
      assertEquals(1, hits[path]!!.get())
    }
  }
}
