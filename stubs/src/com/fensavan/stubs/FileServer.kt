// Stand-in: a plain HTTP file server for M3U playlists, XMLTV files, web-folder index pages and
// media files. It serves one folder on 127.0.0.1; a folder without index.html gets an autoindex
// page (a link, a date and a size on each line), the form FolderScanner reads.
package com.fensavan.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale

class FileServer(private val root: File, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val path = URLDecoder.decode(it.requestURI.rawPath, "UTF-8")
                val file = File(root, path).canonicalFile
                val inside = file.path.startsWith(root.canonicalPath)
                val target = if (file.isDirectory && File(file, "index.html").isFile) File(file, "index.html") else file
                val body = when {
                    !inside || !target.exists() -> null
                    target.isDirectory -> listing(path, target).toByteArray()
                    else -> target.readBytes()
                }
                if (body == null) {
                    it.sendResponseHeaders(404, -1)
                    return@use
                }
                it.responseHeaders.add("Content-Type", type(target))
                if (it.requestMethod == "HEAD") {
                    it.responseHeaders.add("Content-Length", body.size.toString())
                    it.sendResponseHeaders(200, -1)
                } else {
                    it.sendResponseHeaders(200, body.size.toLong())
                    it.responseBody.write(body)
                }
            }
        }
        server.start()
    }

    private fun listing(path: String, folder: File): String {
        val date = SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US)
        val rows = folder.listFiles().orEmpty().sortedBy { it.name }.joinToString("\n") { f ->
            val name = if (f.isDirectory) f.name + "/" else f.name
            "<a href=\"$name\">$name</a>    ${date.format(f.lastModified())}    ${if (f.isDirectory) "-" else f.length()}"
        }
        return "<html><head><title>Index of $path</title></head><body><pre>\n<a href=\"../\">../</a>\n$rows\n</pre></body></html>"
    }

    private fun type(file: File): String = when (file.extension.lowercase()) {
        "html", "" -> "text/html"
        "m3u", "m3u8" -> "audio/x-mpegurl"
        "xml" -> "application/xml"
        "json" -> "application/json"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "mp4" -> "video/mp4"
        "ts" -> "video/mp2t"
        else -> "application/octet-stream"
    }

    override fun close() = server.stop(0)
}
