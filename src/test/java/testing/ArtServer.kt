/*
 * Builds a 32x48 red PNG in memory once and serves it with the JDK's HttpServer on loopback, and
 * url makes full addresses on the chosen port.
 */
package testing

import android.graphics.Bitmap
import android.graphics.Color
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

/** Serves a red PNG at /art.png on 127.0.0.1 (other paths answer 404); stop it when done. */
fun serveArt(): HttpServer {
  val png = ByteArrayOutputStream().also {
    Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
      .compress(Bitmap.CompressFormat.PNG, 100, it)
  }.toByteArray()
  // Port 0 lets the system pick a free port, and url reads it back from address.
  return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/art.png") { ex ->
      ex.sendResponseHeaders(200, png.size.toLong())
      ex.responseBody.use { it.write(png) }
    }
    start()
  }
}

fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"
