package com.zentano

import android.content.Context
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The family server in tests: records what the app sends, answers with [send]. */
class TestServer : WebSocketListener() {
    val web = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(this@TestServer)
        }
    }
    val got = LinkedBlockingQueue<JSONObject>()
    @Volatile var socket: WebSocket? = null

    /** Points the app at this server, as the advanced settings do. */
    fun configure(ctx: Context) = Prefs.save(ctx, web.url("/").toString(), "family-code-test")

    override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
    override fun onMessage(webSocket: WebSocket, text: String) { got.add(JSONObject(text)) }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }

    fun send(type: String, vararg fields: Pair<String, Any>) {
        val m = JSONObject().put("type", type)
        fields.forEach { m.put(it.first, it.second) }
        socket!!.send(m.toString())
    }

    /** Runs the main looper until [check] holds (5 s at most). */
    fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The next message of [type] that the app sent, skipping the others. */
    fun next(type: String): JSONObject {
        var m: JSONObject? = null
        until { got.poll(10, TimeUnit.MILLISECONDS)?.takeIf { it.optString("type") == type }?.let { m = it } != null }
        return m!!
    }

    fun close() = web.shutdown()
}
