package com.dalvorio.source.service.web

import com.dalvorio.source.service.web.utils.SourceDebugWebSocket
import com.brirator.aaa.jb1
import com.brirator.aaa.kb1

class WebSocketServer(port: Int) : kb1(port) {

    override fun openWebSocket(handshake: jb1.m): kb1.c? {
        return when(handshake.uri) {
            "/sourceDebug" ->  SourceDebugWebSocket(handshake)
            else -> null
        }
    }

}
