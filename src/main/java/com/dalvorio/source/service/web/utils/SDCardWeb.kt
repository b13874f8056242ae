/*
 * Serves a file given by a filesystem path as a chunked NanoHTTPD 200 response, with the content
 * type taken from the path's ending. getResponse opens the file and hands the stream to NanoHTTPD
 * as the body. getMimeType maps html/htm, js, css and common image endings, and uses
 * application/octet-stream for everything else.
 */
package com.dalvorio.source.service.web.utils

import com.dalvorio.source.utils.FileUtils
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

/**
 * sd卡资源管理器工具类
 *
 */
class SDCardWeb {

    /**
     * 根据不同截取类型来返回不同的消息类型
     *
     */
    private fun getMimeType(path: String): String {
        // The first dot in the whole path counts, so "/sdcard/my.books/x.txt" gives
        // ".books/x.txt", which matches nothing and becomes application/octet-stream.
        val index = path.indexOf(".")
        // no dot: no extension, falls through to the generic type
        val ext = if (index >= 0) path.substring(index) else ""
        return if (ext.endsWith(".html", ignoreCase = true) || ext.endsWith(
                ".htm",
                ignoreCase = true
            )
        ) "text/html" else if (ext.endsWith(
                ".js",
                ignoreCase = true
            )
        ) "text/javascript" else if (ext.endsWith(".css", ignoreCase = true)) "text/css" else if (ext.endsWith(
                ".ico",
                ignoreCase = true
            ) || ext.endsWith(".png", ignoreCase = true)
            || ext.endsWith(".jpg", ignoreCase = true) || ext.endsWith(
                ".jpeg",
                ignoreCase = true
            )
        ) "image/x-icon" else "application/octet-stream"
    }


    /**
     * 根据路径获取响应
     *
     */
    fun getResponse(path: String): NanoHTTPD.Response {
        FileUtils.exist(path)
        val file = File(path)
        // This throws FileNotFoundException if the path is missing or unreadable, and the response
        // takes over the open stream.
        val inputStream = FileInputStream(file)
        return NanoHTTPD.newChunkedResponse(
            NanoHTTPD.Response.Status.OK,
            getMimeType(path),
            inputStream
        )
    }


}
