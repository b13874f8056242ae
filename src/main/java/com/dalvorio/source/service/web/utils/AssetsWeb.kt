/*
 * Opens a file under rootPath in the app's assets and streams it back as a chunked NanoHTTPD
 * response. The content type is chosen from the file's extension.
 */
package com.dalvorio.source.service.web.utils

import com.brirator.aaa.AppConfig
import fi.iki.elonen.NanoHTTPD

/**
 * Serves the pages in the app's assets under rootPath (the web page of the LAN server).
 */
class AssetsWeb(private val rootPath: String) {

    private fun getMimeType(path: String): String {
        // Takes the text after the last dot, lowercased, so "INDEX.HTML" gives text/html. A name
        // with no dot gives "", which falls to application/octet-stream.
        return when (path.substringAfterLast(".", "").lowercase()) {
            "html", "htm" -> "text/html"
            "js" -> "text/javascript"
            "css" -> "text/css"
            "ico", "png", "jpg", "jpeg" -> "image/x-icon"
            else -> "application/octet-stream"
        }
    }

    /**
     * A path that is not in the assets throws, which the server answers with the error's message.
     */
    fun getResponse(path: String): NanoHTTPD.Response {
        // Joined with no separator, so either rootPath ends with "/" or path starts with one.
        val assetPath = rootPath + path
        val inputStream = AppConfig.getContext().assets.open(assetPath)
        // A chunked response streams the asset without knowing its length in advance.
        return NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, getMimeType(assetPath), inputStream)
    }
}
