/*
 * Serves a fixed list of outgoing files over a small HTTP/1.1 server. start() binds port 8080, and
 * a daemon thread accepts connections and hands each one to a cached thread pool. For each
 * connection, handle() reads the request line and skips the headers. It then answers GET or HEAD
 * with either an HTML index of every file or a download of the file matched by display name, and
 * closes the socket. close() clears the running flag, closes the listening socket so the blocked
 * accept fails and the loop exits, and shuts down the pool.
 */
package it.rallavia.apksend

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ApkHttpServer(
    private val files: List<OutgoingFile>
) : AutoCloseable {
    private var socket: ServerSocket? = null
    /**
     * Guards the accept loop; close() uses getAndSet on it so the listening socket is closed only
     * on the first call.
     */
    private val running = AtomicBoolean(false)
    private val clients = Executors.newCachedThreadPool()
    /**
     * Reads 0 until start() has stored the socket, then the bound local port.
     */
    val port: Int get() = socket?.localPort ?: 0

    fun start() {
        // Backlog of 20 queued connections; the constructor throws if the port is taken, before
        // running is set, so the loop never starts.
        val server = ServerSocket(8080, 20)
            .also { socket = it }
        running.set(true)
        Thread {
            while (running.get()) {
                try {
                    val client = server.accept()
                    clients.execute { handle(client) }
                } catch (_: Exception) {
                    // An accept failure while still running calls close(), which clears the flag
                    // and ends the loop; after an intended close the flag is already false.
                    if (running.get()) close()
                }
            }
        }.apply { name = "Guru APKSend HTTP"; isDaemon = true; start() }
    }

    private fun handle(client: Socket) {
        client.use {
            // A read that waits over 15 seconds throws, which ends handle() and closes the socket
            // through use.
            it.soTimeout = 15_000
            val input = BufferedInputStream(it.getInputStream())
            // A connection closed before sending any byte gets no response.
            val requestLine = readLine(input) ?: return
            val parts = requestLine.split(' ')
            // "GET /x HTTP/1.1" splits into three parts, while a line with no space gives one part
            // and a 400.
            if (parts.size < 2) return respond(it, 400, "Bad Request", "Richiesta non valida")
            val method = parts[0]
            // The query string is dropped, so "/download/a.apk?v=1" is looked up as
            // "/download/a.apk".
            val path = parts[1].substringBefore('?')
            // Skip the request headers up to the blank line.
            while (true) {
                val header = readLine(input) ?: break
                // End of stream also ends the header loop.
                if (header.isEmpty()) break
            }
            if (method !in listOf("GET", "HEAD")) {
                return respond(it, 405, "Method Not Allowed", "Metodo non supportato")
            }
            if (path == "/") {
                // For HEAD, the headers still carry the page's byte length, but no body is
                // written.
                respond(it, 200, "OK", indexHtml(), "text/html; charset=utf-8", method == "HEAD")
                return
            }
            if (path.startsWith("/download/")) {
                val encoded = path.removePrefix("/download/")
                // Reverses the encoding built in indexHtml, so "My%20App.apk" becomes "My App.apk"
                // and is compared exactly with displayName.
                val requested = URLDecoder.decode(encoded, StandardCharsets.UTF_8.name())
                // If two entries share a display name, the first one is served.
                val file = files.firstOrNull { f -> f.displayName == requested }
                // A listed file that no longer exists or is not a regular file also gets 404.
                if (file == null || !file.file.isFile) {
                    return respond(it, 404, "Not Found", "File non trovato")
                }
                sendFile(it, file, method == "HEAD")
                return
            }
            respond(it, 404, "Not Found", "Pagina non trovata")
        }
    }

    private fun indexHtml(): String {
        val rows = files.joinToString("\n") { item ->
            val name = html(item.displayName)
            // URLEncoder turns spaces into '+', which is swapped for %20 so the link decodes back
            // to the same name.
            val url = "/download/" + URLEncoder.encode(item.displayName, "UTF-8").replace("+", "%20")
            """<article><div class="icon">APK</div><div class="details"><strong>$name</strong><small>${format(item.file.length())}</small></div><a href="$url" download>Scarica</a></article>"""
        }
        return """<!doctype html><html lang="it"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"><title>Guru APKSend</title><style>
            :root{color-scheme:light;font-family:system-ui,-apple-system,Segoe UI,sans-serif;background:#f3f6fb;color:#172033}*{box-sizing:border-box}body{margin:0;padding:28px 16px}main{max-width:680px;margin:auto}.brand{font-size:12px;font-weight:800;letter-spacing:.14em;color:#2563d9}h1{font-size:30px;margin:8px 0}p{color:#607089;margin:0 0 22px}article{display:flex;align-items:center;gap:14px;background:white;border-radius:16px;padding:15px;margin:10px 0;box-shadow:0 4px 18px #1c34500d}.icon{width:44px;height:44px;border-radius:13px;background:#e8efff;color:#2563d9;display:grid;place-items:center;font-size:12px;font-weight:900}.details{flex:1;min-width:0}.details strong{display:block;overflow-wrap:anywhere}.details small{display:block;color:#75839a;margin-top:4px}a{background:#2563d9;color:white;text-decoration:none;padding:11px 16px;border-radius:11px;font-weight:700;white-space:nowrap}.hint{font-size:13px;margin-top:18px}</style></head><body><main><div class="brand">GURU / APKSEND</div><h1>File pronti per la TV</h1><p>Tocca Scarica accanto all’app che vuoi trasferire.</p>$rows<p class="hint">Il download salva il file sul dispositivo. Per installarlo, apri il file dal gestore file del TV e conferma l’installazione se richiesto.</p></main></body></html>"""
    }

    private fun sendFile(client: Socket, item: OutgoingFile, headOnly: Boolean) {
        val out = BufferedOutputStream(client.getOutputStream())
        // The size is taken once, before streaming, and sent as Content-Length.
        val contentLength = item.file.length()
        // Double quotes are replaced so the quoted filename parameter stays closed, while
        // filename* carries the exact name percent-encoded as UTF-8.
        val fileName = item.displayName.replace("\"", "_")
        val encodedName = URLEncoder.encode(item.displayName, "UTF-8").replace("+", "%20")
        val headers = "HTTP/1.1 200 OK\r\n" +
            "Content-Type: ${item.mimeType}\r\n" +
            "Content-Length: $contentLength\r\n" +
            "Content-Disposition: attachment; filename=\"$fileName\"; filename*=UTF-8''$encodedName\r\n" +
            "Cache-Control: no-store\r\n" +
            "Connection: close\r\n\r\n"
        out.write(headers.toByteArray(StandardCharsets.US_ASCII))
        // Copies in 64 KiB chunks and closes the file stream; the socket itself is closed by use
        // in handle().
        if (!headOnly) item.file.inputStream().use { it.copyTo(out, 65_536) }
        out.flush()
    }

    /**
     * Content-Length counts UTF-8 bytes, not characters, so a two-byte letter adds 2.
     */
    private fun respond(client: Socket, code: Int, reason: String, body: String, type: String = "text/plain; charset=utf-8", headOnly: Boolean = false) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val out = BufferedOutputStream(client.getOutputStream())
        out.write("HTTP/1.1 $code $reason\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
        if (!headOnly) out.write(bytes)
        out.flush()
    }

    // Reads one line of at most 8192 bytes, dropping CR and stopping at LF.
    private fun readLine(input: BufferedInputStream): String? {
        val buffer = ByteArrayOutputStream()
        // Caps a line at 8192 bytes; anything longer is cut there and the rest is read as the next
        // line.
        while (buffer.size() < 8_192) {
            val value = input.read()
            // End of stream gives null only if nothing was read; a partial line is still returned.
            if (value < 0) return if (buffer.size() == 0) null else buffer.toString("UTF-8")
            if (value == '\n'.code) break
            if (value != '\r'.code) buffer.write(value)
        }
        return buffer.toString("UTF-8")
    }

    /**
     * Ampersands are replaced first so the entities added afterwards are not escaped again.
     */
    private fun html(value: String): String = value
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    /**
     * Below 1 MiB the KB value is truncated: 1536 bytes gives "1 KB", and 500 gives "0 KB".
     * 1,572,864 bytes gives "1.5 MB", with the separator from the default locale.
     */
    private fun format(bytes: Long): String = if (bytes < 1024 * 1024) "${bytes / 1024} KB"
        else "%.1f MB".format(bytes / 1_048_576.0)

    override fun close() {
        if (running.getAndSet(false)) try { socket?.close() } catch (_: Exception) {}
        // Runs on every call and interrupts handlers still in progress.
        clients.shutdownNow()
    }
}
