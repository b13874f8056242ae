/*
 * Wraps an already opened file stream in a chunked HTTP 200 response for NanoHTTPD, with a content
 * type picked by matching the end of a file extension.
 */
package com.dalvorio.source.service.web.utils

import fi.iki.elonen.NanoHTTPD
import java.io.FileInputStream

class EPubWeb {
    /**
     * 根据不同截取类型来返回不同的消息类型
     *
     */
    private fun getMimeType(path: String): String {
        // Takes everything from the first dot, so "a.b.png" yields ".b.png", and the endsWith
        // checks still match the last extension.
        val index = path.indexOf(".")
        val ext = path.substring(index)
        return if (ext.endsWith(".html", ignoreCase = true) || ext.endsWith(
                ".htm",
                ignoreCase = true
            )
        ) {
            "text/html"
        } else if (ext.endsWith(".js", ignoreCase = true)) {
            "text/javascript"
        } else if (ext.endsWith(".css", ignoreCase = true)) {
            "text/css"
        } else if (ext.endsWith(".ico", ignoreCase = true)
            || ext.endsWith(".png", ignoreCase = true)
            || ext.endsWith(".jpg", ignoreCase = true)
            || ext.endsWith(".jpeg", ignoreCase = true)
        ) {
            "image/x-icon"
        } else {
            "text/html"
        }
    }

    fun getResponse(path: FileInputStream): NanoHTTPD.Response {
        return NanoHTTPD.newChunkedResponse(
            NanoHTTPD.Response.Status.OK,
            getMimeType(".png"),
            path
        )
    }
}
