/*
 * Wraps the two LAN servers in an Android service that the companion's start and stop drive. start
 * keeps the ServiceControll in the companion before the system creates the service, and the
 * servers fetch it later through getServiceControll. onCreate starts both servers and sets isRun,
 * and onDestroy stops them and clears it. Each announces the new state on the default EventBus.
 */
package com.dalvorio.source.service.web

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.dalvorio.source.service.web.event.WebServicerEvent
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * The LAN web server as a service: HttpServer on port, the source debug WebSocketServer on port + 1.
 * Posts a WebServicerEvent when it has started or stopped.
 */
class WebService : Service() {

    companion object {
        /**
         * True only once both servers have started; onDestroy sets it back to false.
         */
        var isRun = false
            private set

        /**
         * The HTTP port; the WebSocket server takes the next one. A change takes effect at the
         * next onCreate, and getHostAddress reports it.
         */
        var port = 1122

        private var serviceControll: ServiceControll? = null

        fun start(serviceControll: ServiceControll, context: Context) {
            this.serviceControll = serviceControll
            context.startService(Intent(context, WebService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WebService::class.java))
        }

        /**
         * Throws a NullPointerException if start has never been called.
         */
        fun getServiceControll(): ServiceControll = serviceControll!!

        /**
         * The server's address on the phone's network (its first IPv4 address that is not the loopback).
         */
        fun getHostAddress(): String {
            // Stays the loopback address when no other IPv4 address is found or the lookup throws.
            // Otherwise the first match across interfaces wins, because a later match replaces ip
            // only while it is still the loopback.
            var ip = "127.0.0.1"
            try {
                NetworkInterface.getNetworkInterfaces()?.toList()?.forEach { nif ->
                    nif.inetAddresses.toList().firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                        ?.let { if (ip == "127.0.0.1") ip = it.hostAddress ?: ip }
                }
            } catch (e: Exception) {
            }
            return "http://$ip:$port"
        }
    }

    private var httpServer: HttpServer? = null

    private var webSocketServer: WebSocketServer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        httpServer = HttpServer(port)
        webSocketServer = WebSocketServer(port + 1)
        try {
            httpServer?.start()
            // The argument is the socket read timeout in milliseconds, here one minute.
            webSocketServer?.start(1000 * 60)
            isRun = true
            EventBus.getDefault().post(WebServicerEvent(true, getHostAddress()))
        } catch (e: IOException) {
            // A failure to bind, such as a port in use, stops the service. onDestroy then still
            // stops whichever server did start and posts the stopped event.
            stopSelf()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        httpServer?.stop()
        webSocketServer?.stop()
        isRun = false
        EventBus.getDefault().post(WebServicerEvent(false, ""))
    }
}
