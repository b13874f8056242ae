/*
 * Runs a NanoWSD server on the given port that upgrades only requests for /sourceDebug into a
 * SourceDebugWebSocket.
 */
package com.dalvorio.source.service.web

import com.dalvorio.source.service.web.utils.SourceDebugWebSocket
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD

class WebSocketServer(port: Int) : NanoWSD(port) {

    override fun openWebSocket(handshake: NanoHTTPD.IHTTPSession): NanoWSD.WebSocket? {
        return when(handshake.uri) {
            "/sourceDebug" ->  SourceDebugWebSocket(handshake)
            else -> null
        }
    }

}
