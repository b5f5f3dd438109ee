/*
 * Exercises ApkHttpServer over raw sockets. Each test instance writes a ten-character temp file
 * and serves it as App.apk, and the @After hook closes the server so the next test can listen on
 * port 8080 again.
 */
package it.rallavia.apksend

import java.io.File
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sends one raw request to the server on 127.0.0.1:8080 and returns the whole reply. */
fun request(raw: String): String = Socket("127.0.0.1", 8080).use {
    it.getOutputStream().write(raw.toByteArray())
    // readBytes returns only at end of stream, so each request waits until the server closes the
    // connection.
    it.getInputStream().readBytes().toString(Charsets.UTF_8)
}

class ApkHttpServerTest {
    private val apk = File.createTempFile("app", ".apk").apply { writeText("0123456789") }
    private val server = ApkHttpServer(listOf(OutgoingFile("App.apk", apk, "application/vnd.android.package-archive"))).apply { start() }

    @After
    fun close() = server.close()

    @Test
    fun headGivesTheHeadersWithoutTheBody() {
        val reply = request("HEAD /download/App.apk HTTP/1.1\r\nHost: tv\r\n\r\n")
        assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\n"))
        assertTrue(reply.contains("Content-Length: 10\r\n"))
        // A HEAD reply ends right after the blank line, with none of the ten bytes.
        assertTrue(reply.endsWith("\r\n\r\n"))
    }

    @Test
    fun badRequestsAreRefused() {
        assertTrue(request("GET /download/Altro.apk HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "))
        assertTrue(request("POST / HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 405 "))
        assertEquals("HTTP/1.1 400 Bad Request", request("GET\r\n\r\n").lines().first())
    }
}
