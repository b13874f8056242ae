/*
 * Runs an embedded NanoHTTPD server that answers a browser front end. Requests on known POST and
 * GET paths are handed to the controller from WebService.getServiceControll(), and its ReturnData
 * is sent back as Gson JSON. Controller calls that reply through a RequestCallback are made
 * blocking with a CountDownLatch, so the serving thread waits until the callback fires. When no
 * known path produced data, the request falls through to files under /sdcard, then to an e-book
 * resource lookup, then to bundled web assets. OPTIONS requests get a preflight reply carrying
 * CORS headers.
 */
package com.dalvorio.source.service.web

import com.dalvorio.source.service.web.event.WebServicerBookEvent
import com.dalvorio.source.service.web.utils.AssetsWeb
import com.dalvorio.source.service.web.utils.EPubWeb
import com.dalvorio.source.service.web.utils.ReturnData
import com.dalvorio.source.service.web.utils.SDCardWeb
import com.brirator.aaa.FileUtils2
import com.google.gson.Gson
import fi.iki.elonen.NanoHTTPD
import java.util.concurrent.CountDownLatch

/**
 * port is passed straight to NanoHTTPD; the server listens only once start() is called on the
 * instance.
 */
class HttpServer(port: Int) : NanoHTTPD(port) {
    /**
     * Static front-end files are looked up under the web/dist root; serve appends index.html to
     * paths ending in a slash before asking it.
     */
    private val assetsWeb = AssetsWeb("web/dist")
    private val sdCardWeb = SDCardWeb()
    private val ePubWeb = EPubWeb()

    /**
     * Builds an upload event from a multipart body. After parseBody, files["file"] holds the path
     * of the temporary file that NanoHTTPD wrote the upload to, while fileName and favorite come
     * from form fields. Only the first value of each field is used, and an absent key leaves the
     * matching setter uncalled.
     */
    private fun saveFile(session: IHTTPSession, files: HashMap<String, String>): ReturnData {
        val parameters = session.parameters
        val servicerEvent = WebServicerBookEvent()
        if (files.containsKey("file")) {
            servicerEvent.setCachePath(files["file"])
        }
        if (parameters.containsKey("fileName")) {
            servicerEvent.setFileName(parameters["fileName"]?.get(0))
        }
        if (parameters.containsKey("favorite")) {
            servicerEvent.setFavorite(parameters["favorite"]?.get(0))
        }
        return WebService.getServiceControll().saveFile(servicerEvent)
    }

    /**
     * Reads an uploaded source file as text and passes it to netSource. If no file part was
     * uploaded, the fresh ReturnData is returned with an upload-failed message instead.
     */
    private fun saveSourceFile(session: IHTTPSession, files: HashMap<String, String>): ReturnData {
        var data = ReturnData()
        files["file"]?.let { fileName ->
            val json = FileUtils2.readText(fileName)
            val latch = CountDownLatch(1)
            WebService.getServiceControll().netSource(json, object : RequestCallback {
                override fun call(returnData: ReturnData) {
                    data = returnData
                    latch.countDown()
                }
            })
            // await is needed because data is assigned inside the callback; returning earlier
            // would hand back the empty initial ReturnData.
            latch.await()
        } ?: data.setErrorMsg("文件上传失败！")
        return data
    }

    /**
     * Dispatches by HTTP method and then by exact path. data stays null for any unmatched path,
     * and that null is what routes the request to the fallbacks after the when. Any exception is
     * answered with its message as the body.
     */
    override fun serve(session: IHTTPSession): Response {
        val url = session.uri
        var data: ReturnData? = null
        try {
            when (session.method.name) {
                "POST" -> {
                    val files: HashMap<String, String> = HashMap()
                    // parseBody must run before parameters are read, so that form fields are
                    // merged into session.parameters and uploaded parts are saved as temp files
                    // keyed by part name in files.
                    session.parseBody(files)
                    val parameters = session.parameters
                    val postData = files["postData"]
                    when (url) {
                        "/delSource" -> data = WebService.getServiceControll().delSource(session.queryParameterString)
                        "/deleteBook" -> {
                            // A missing books field becomes an empty string passed to delFile
                            // rather than an error reply.
                            data = WebService.getServiceControll().delFile(parameters["books"]?.get(0) ?: "")
                        }
                        "/addShelf" -> data = parameters["name"]?.let {
                            WebService.getServiceControll().addShelf(it[0])
                        } ?: ReturnData().setErrorMsg("数据错误")
                        "/downloadBook" -> parameters["books"]?.let {
                            it[0]
                        }
                        "/netSource" -> {
                            // The latch starts at one and is counted down exactly once on each
                            // branch, either by the callback or by the missing-query branch, so
                            // the await below returns only after data is set.
                            val latch = CountDownLatch(1)
                            session.queryParameterString?.let {
                                WebService.getServiceControll().netSource(it, object : RequestCallback {
                                    override fun call(returnData: ReturnData) {
                                        data = returnData
                                        latch.countDown()
                                    }
                                })
                            } ?: run {
                                data = ReturnData().setErrorMsg("数据错误")
                                latch.countDown()
                            }
                            latch.await()
                        }
                        "/moveBook" -> {
                            // Missing fields become empty strings, so moveBook always receives two
                            // non-null names.
                            val bookName = parameters["books"]?.get(0)?:""
                            val shelfName = parameters["shelf"]?.get(0)?:""
                            data = WebService.getServiceControll().moveBook(bookName,shelfName)
                        }
                        "/uploadBook" -> {
                            data = saveFile(session, files)
                        }
                        "/enableBookSource" -> data = WebService.getServiceControll().enableBookSource(session.queryParameterString)
                        "/batch" -> {
                            val action = parameters["action"]?.get(0)?:""
                            val parames = parameters["parames"]?.get(0)?:""
                            val sourceUrls = parameters["sourceUrls"]?.get(0) ?: ""
                            data = WebService.getServiceControll().batch(action,parames,sourceUrls)
                        }
                        "/uploadSource" -> data = saveSourceFile(session, files)
                        "/editor" -> {
                            val sourceText = parameters["source"]?.get(0) ?: ""
                            data = WebService.getServiceControll().editor(sourceText)
                        }
                    }
                }
                "GET" -> {
                    val parameters = session.parameters
                    when (url) {
                        "/getBookContent" -> {
                            val latch = CountDownLatch(1)
                            // The chapter parameter is read with !! and toInt, so a missing or
                            // non-numeric value throws and the catch in serve returns the
                            // exception message.
                            parameters["file"]?.let { path ->
                                WebService.getServiceControll().getEBookChapterText(path[0], parameters["chapter"]!![0].toInt(), object : RequestCallback {
                                    override fun call(returnData: ReturnData) {
                                        data = returnData
                                        latch.countDown()
                                    }
                                })
                            } ?: run {
                                data = ReturnData().setErrorMsg("数据错误")
                                latch.countDown()
                            }
                            latch.await()
                        }
                        "/getBookSource" -> data = WebService.getServiceControll().bookSource
                        "/getDevices" -> data = WebService.getServiceControll().devices
                        "/getBookshelf" -> data = WebService.getServiceControll().shelfBook()
                        "/getCss" -> {
                            // Only paths ending in .css are read, compared case-insensitively; for
                            // example a/style.CSS is read, while a/book.epub gets an error reply.
                            parameters["file"]?.let {
                                if (it[0].endsWith(".css", true)) {
                                    val css = FileUtils2.readText(it[0])
                                    data = ReturnData().setData(css)
                                } else {
                                    data = ReturnData().setErrorMsg("数据错误")
                                }
                            } ?: ReturnData().setErrorMsg("数据错误")
                        }
                        "/getChapterList" -> {
                            // Only the first value of the data field is forwarded to
                            // getChapterList.
                            data = parameters["data"]?.let {
                                WebService.getServiceControll().getChapterList(it[0])
                            } ?: ReturnData().setErrorMsg("数据错误")
                        }
                    }
                }
                "OPTIONS" -> {
                    val response = newFixedLengthResponse("")
                    response.addHeader("Access-Control-Allow-Methods", "POST")
                    response.addHeader("Access-Control-Allow-Headers", "content-type")
                    response.addHeader("Access-Control-Allow-Origin", "http://" + session.headers["host"])
                    return response
                }
            }
            // Fallback order matters. /sdcard paths are tried first, then the e-book lookup, then
            // bundled assets, so an asset path under /sdcard is never served from assets.
            if (data == null && url.startsWith("/sdcard")) {
                return sdCardWeb.getResponse(url)
            }
            if (data == null) {
                // getEBookSource is called with an empty first argument and the full URI; a
                // non-null result means the URI names an e-book resource.
                val epubSource = WebService.getServiceControll().getEBookSource("", url)
                if (epubSource != null) {
                    return ePubWeb.getResponse(epubSource)
                }
            }
            if (data == null) {
                // For example, / becomes /index.html and /books/ becomes /books/index.html.
                return assetsWeb.getResponse(if (url.endsWith("/")) "${url}index.html" else url)
            } else {
                // JSON replies allow GET and POST from the requesting host's own http origin.
                val response = newFixedLengthResponse(Gson().toJson(data))
                response.addHeader("Access-Control-Allow-Methods", "GET, POST")
                response.addHeader("Access-Control-Allow-Origin", "http://" + session.headers["host"])
                return response
            }
        } catch (e: Exception) {
            return newFixedLengthResponse(e.message)
        }
    }
}
