/*
 * Runs one source check per message. It finds the book source by its url, runs MoonEngine's tester
 * on that single source and relays the tester's progress texts over the socket. It closes the
 * socket when the test finishes or fails, or at once when the source is unknown.
 */
package com.dalvorio.source.service.web.utils

import com.dalvorio.source.MoonEngine
import com.dalvorio.source.bean.BookSource
import com.dalvorio.source.dao.SourceController
import com.dalvorio.source.manager.engine.TestEngine
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.IOException

/**
 * /sourceDebug: the page sends {"tag": a book source's url, "key": a search word}; the source is tested
 * with that word (search, book info, chapters, text) and its messages are sent back, then the socket closes.
 */
class SourceDebugWebSocket(handshake: NanoHTTPD.IHTTPSession) : NanoWSD.WebSocket(handshake) {

    override fun onOpen() {
    }

    override fun onClose(code: NanoWSD.WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
    }

    override fun onMessage(message: NanoWSD.WebSocketFrame) {
        // A payload that is not a JSON object throws out of onMessage before any lookup.
        val json = JsonParser.parseString(message.textPayload).asJsonObject
        // A missing tag is looked up as an empty url.
        val source = SourceController.getInstance().getBookSourceByUrl(json.get("tag")?.asString ?: "")
        if (source == null) {
            finish("未找到书源")
            return
        }
        // A missing key runs the test with an empty search word.
        val key = json.get("key")?.asString ?: ""
        MoonEngine.getInstance().testSource(key, listOf(source), object : TestEngine.TestEngineListener {
            override fun onStart(engine: TestEngine) {
            }

            // Each progress step sends the source's current testMsg, so the page sees the messages
            // in the order the tester produces them.
            override fun onNext(source: BookSource) {
                sendText(source.testMsg)
            }

            // A null error is replaced by a default message before the socket closes.
            override fun onError(error: String?) {
                finish(error ?: "校验失败")
            }

            override fun onFinish() {
                // A normal end closes the socket without a last message.
                finish(null)
            }

            override fun onItemStart(source: BookSource) {
                sendText(source.bookSourceName + " " + source.testMsg)
            }

            override fun onItemFinish(count: Int, all: Int) {
            }
        })
    }

    override fun onPong(pong: NanoWSD.WebSocketFrame?) {
    }

    override fun onException(exception: IOException?) {
    }

    /**
     * Send failures are ignored, so a closed page never interrupts the tester; a null text is sent
     * as an empty frame.
     */
    private fun sendText(text: String?) {
        try {
            send(text ?: "")
        } catch (e: IOException) {
        }
    }

    /**
     * Sends the optional last text first, then closes with NormalClosure; false marks the close as
     * started by this side.
     */
    private fun finish(text: String?) {
        if (text != null) sendText(text)
        try {
            close(NanoWSD.WebSocketFrame.CloseCode.NormalClosure, "", false)
        } catch (e: IOException) {
        }
    }
}
