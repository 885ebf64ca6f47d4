package com.zentano.net

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Connexion WebSocket vers le serveur ZentaNo.
 *
 * - reconnexion automatique avec backoff (2 s, doublé jusqu'à 30 s)
 * - accueil (hello) renvoyé à chaque connexion
 */
class Link(
    private val url: String,
    private val hello: () -> JSONObject,
    private val onMessage: (JSONObject) -> Unit,
    private val onState: (connected: Boolean, statusText: String?) -> Unit,
) {
    /**
     * No read timeout, since the socket may sit idle; pings every 20 s detect a dead link instead.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    private var ws: WebSocket? = null
    private var closedByUs = false
    private val handler = Handler(Looper.getMainLooper())
    private var backoffMs = 2_000L
    /** Bumped by stop(), so that the sockets it let go no longer speak for the link. */
    @Volatile private var generation = 0

    fun start() { closedByUs = false; connect() }

    fun stop() {
        closedByUs = true
        generation++
        // Cancels any reconnect still waiting on the handler.
        handler.removeCallbacksAndMessages(null)
        ws?.close(1000, "bye")
        ws = null
    }

    /** true si le message a été accepté par la socket (pas une garantie
     *  de livraison). */
    fun send(msg: JSONObject): Boolean = ws?.send(msg.toString()) ?: false

    /**
     * With no socket this returns Long.MAX_VALUE, so a caller comparing against a limit treats it
     * as full.
     */
    fun queued(): Long = ws?.queueSize() ?: Long.MAX_VALUE

    private fun connect() {
        val req = runCatching { Request.Builder().url(url).build() }.getOrElse {
            onState(false, "Adresse du serveur invalide")
            return
        }
        val gen = generation
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (gen != generation) return
                // Backoff restarts at 2 s only after a successful open.
                backoffMs = 2_000
                webSocket.send(hello().toString())
                onState(true, null)
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that isn't valid JSON is dropped silently.
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                onMessage(msg)
            }
            // The close is answered, so that onClosed comes with the server's code.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(gen, code, reason)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                lost(gen, -1, t.message ?: "connexion impossible")
        })
    }

    private fun lost(gen: Int, code: Int, reason: String) {
        Log.w("ZentaNo", "connexion perdue ($code) : $reason")
        if (gen != generation) return
        ws = null
        val text = when (code) {
            4000 -> "Connecté sur un autre téléphone"
            4003 -> "Code famille refusé par le serveur"
            4004 -> "Code d'appareil refusé"
            else -> reason
        }
        onState(false, text)
        // After stop() or a 4003 close, no reconnect is scheduled.
        if (closedByUs || code == 4003) return   // 4003 : pas de reconnexion automatique
        handler.postDelayed({ if (!closedByUs) connect() }, backoffMs)
        // Delays run 2, 4, 8, 16, then 30 s (capped) until the next open.
        backoffMs = (backoffMs * 2).coerceAtMost(30_000)
    }
}
