/*
 * Serves recorded streams over HTTP on the loopback interface. start binds once to a free port and
 * hands each accepted socket to its own daemon thread. Recorders are looked up by streamId in the
 * map filled by register. Each connection reads the request line and headers and resolves
 * /ts/{id}/{offset} to a session. It answers 404, or a header with no Content-Length, then copies
 * bytes from a ChunkReader until the buffer closes or the client goes away.
 */
package com.renrovia.timeshift

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/**
 * A deliberately tiny HTTP/1.1 server on the loopback interface: one GET endpoint that
 * streams a session's buffer.
 *
 * The accept loop and each connection run on daemon threads ("KDTVTimeshiftServer" /
 * "KDTVTimeshiftReader").
 */
object TimeshiftServer {
    /**
     * Concurrent map because connection threads read it alongside calls to register and
     * unregister.
     */
    private val sessions = ConcurrentHashMap<String, StreamRecorder>()
    private var serverSocket: ServerSocket? = null

    @Synchronized
    fun start(): Int {
        // While the socket is open, repeated calls return its port; @Synchronized keeps two
        // callers from binding twice.
        serverSocket?.let { if (!it.isClosed) return it.localPort }
        // Port 0 picks a free port, with a backlog of 8, bound only to 127.0.0.1.
        val socket = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
        serverSocket = socket
        Thread({ acceptLoop(socket) }, "KDTVTimeshiftServer").apply {
            isDaemon = true
        }.start()
        return socket.localPort
    }

    fun register(session: StreamRecorder) {
        sessions[session.streamId] = session
    }

    fun unregister(id: String) {
        sessions.remove(id)
    }

    private fun acceptLoop(socket: ServerSocket) {
        while (!socket.isClosed) {
            val connection = try {
                socket.accept()
            } catch (_: IOException) {
                // accept throws once the socket is closed, which ends the loop and its thread.
                return
            }
            Thread({ handleConnection(connection) }, "KDTVTimeshiftReader").apply {
                isDaemon = true
            }.start()
        }
    }

    private fun handleConnection(connection: Socket) {
        connection.use(::handleRequest)
    }

    private fun handleRequest(connection: Socket) {
        try {
            connection.tcpNoDelay = true
            // Reading the request gives up after 10 seconds of silence.
            connection.soTimeout = 10_000
            val input = BufferedInputStream(connection.getInputStream())
            val requestLine = readLine(input) ?: return
            var rangeStart = 0L
            while (true) {
                val line = readLine(input) ?: return
                if (line.isEmpty()) break
                val lower = line.lowercase()
                if (lower.contains("range:")) {
                    // Only the start of the range counts, e.g. "Range: bytes=500-" gives 500; a
                    // header without that form resets rangeStart to 0.
                    rangeStart = Regex("""bytes=(\d+)-""").find(lower)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                }
            }
            val parts = requestLine.split(" ")
            val method = parts.getOrNull(0) ?: ""
            val path = parts.getOrNull(1)?.substringBefore('?') ?: ""
            val segments = path.trim('/').split('/')
            // /ts/{streamID}/{startOffset}
            val session = if (segments.size == 3 && segments[0] == "ts") sessions[segments[1]] else null
            val startOffset = segments.getOrNull(2)?.toLongOrNull()

            val output = connection.getOutputStream()
            if (session == null || startOffset == null || session.buffer.isClosed) {
                val response = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                output.write(response.toByteArray())
                return
            }
            // 206 only when a nonzero range start was sent. The body is open-ended, so closing the
            // connection marks its end in place of a Content-Length.
            val status = if (rangeStart > 0) "206 Partial Content" else "200 OK"
            val header = "HTTP/1.1 $status\r\n" +
                "Content-Type: video/mp2t\r\n" +
                "Cache-Control: no-cache\r\n" +
                "Connection: close\r\n\r\n"
            output.write(header.toByteArray())
            // Only HEAD stops after the header; every other method streams the body.
            if (method == "HEAD") return

            connection.soTimeout = 0  // from here on the recording decides when we end
            val reader = session.buffer.openReader(startOffset + rangeStart)
            reader.use {
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = reader.read(buffer)
                    // -1 comes only when the buffer closes; a client that goes away ends the loop
                    // through an IOException instead.
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
        } catch (_: IOException) {
            // A failed read or write just ends the connection.
        }
    }

    /**
     * Reads one line byte by byte, without its trailing CR; null at the end of the stream
     * or when the line reaches 8192 characters.
     */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (line.length < 8192) {
            val next = input.read()
            // At end of stream a partial line is still returned, and an empty one becomes null.
            if (next < 0) return line.takeIf { it.isNotEmpty() }?.toString()
            if (next == '\n'.code) return line.toString().trimEnd('\r')
            line.append(next.toChar())
        }
        // A line of 8192 characters or more yields null, so handleRequest returns without sending
        // any response.
        return null
    }
}
