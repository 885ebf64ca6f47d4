/*
 * Keeps the son side's link to the server and mirrors the selected device's state in Compose state
 * that the UI observes. start builds a Link whose callbacks post everything to the main thread:
 * decoded screen frames go to showFrame, and every other message goes to handle. Presence updates
 * fill the online map, and reloadDevices turns that map into the devices list. Commands pass
 * through send, which silently drops them until start has created a Link. selectedId filters
 * incoming status messages and is sent again with select after each reconnection.
 */
package com.zentano.son

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.zentano.Prefs
import com.zentano.net.Link
import org.json.JSONArray
import org.json.JSONObject

/**
 * Côté fils : gère le lien au serveur, écoute les mises à jour de statut et
 * envoie les commandes à l'appareil sélectionné.
 */
object SonClient {

    /**
     * online is copied from the online map each time reloadDevices rebuilds the list, so an
     * existing Device never changes in place.
     */
    data class Device(val id: String, val name: String, val online: Boolean)
    /**
     * One history entry: outcome is the display label, ok is the success flag, and detail holds
     * the blocked reason or the summary, or null when that text is blank.
     */
    data class Past(val task: String, val outcome: String, val ok: Boolean, val detail: String? = null)

    // Tous les réglages (serveur, code famille, appareil, téléphones liés) viennent des Réglages.
    private var app: Context? = null
    /**
     * Null before start on a configured install and after stop; while it is null, send discards
     * every command.
     */
    private var link: Link? = null
    /**
     * Link callbacks post here so that all Compose state is changed on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // Appareils liés et leur présence
    val devices = mutableStateListOf<Device>()
    /**
     * Presence per device id, filled from presence, linked and status messages; an id that is
     * missing counts as offline.
     */
    private val online = mutableStateMapOf<String, Boolean>()
    var selectedId by mutableStateOf<String?>(null)
        private set
    var deviceName by mutableStateOf("")
        private set
    var linking by mutableStateOf(false)
        private set
    /**
     * Set by the checks in linkDevice or by a link_error message, and cleared at the start of each
     * linkDevice call.
     */
    var linkError by mutableStateOf<String?>(null)

    var connected by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var deviceOnline by mutableStateOf(false)
        private set
    var battery by mutableStateOf<Int?>(null)
        private set
    /**
     * "idle" means no session; any other value comes from status messages and makes inSession
     * true.
     */
    var mode by mutableStateOf("idle")
        private set
    var paused by mutableStateOf(false)
        private set
    var held by mutableStateOf(false)
        private set
    // Un guidage pas-à-pas est actif sur l'appareil.
    var guided by mutableStateOf(false)
        private set
    var sharing by mutableStateOf(false)
        private set
    var screen by mutableStateOf<ImageBitmap?>(null)
        private set
    /**
     * Stays 1 until the first frame arrives; tap and swipe send screenW as ref_w, the width their
     * coordinates refer to.
     */
    var screenW by mutableStateOf(1)
        private set
    var screenH by mutableStateOf(1)
        private set
    /**
     * Set by screen_hidden, which also clears screen; a new frame, startTask or select clears it
     * again.
     */
    var hiddenLabel by mutableStateOf<String?>(null)
        private set
    val steps = mutableStateListOf<String>()
    var currentTask by mutableStateOf<String?>(null)
        private set
    /**
     * needSecret and needConfirm hold pending prompts; answering clears them, and so does a status
     * that moves the mode back to idle.
     */
    var needSecret by mutableStateOf<String?>(null)
        private set
    var needConfirm by mutableStateOf<String?>(null)
        private set
    var blocked by mutableStateOf<String?>(null)
    /**
     * Summary text and success flag from a done message; startTask resets it, and takeover resets
     * it when starting from idle.
     */
    var result by mutableStateOf<Pair<String, Boolean>?>(null)
    var notice by mutableStateOf<String?>(null)
    val history = mutableStateListOf<Past>()

    val inSession get() = mode != "idle"

    fun start(ctx: Context) {
        // Stopping the old link first means a repeated start leaves only one Link running.
        link?.stop()
        app = ctx.applicationContext
        // The selection and the device list load even without configuration, so linked devices
        // still show before any connection.
        selectedId = Prefs.selectedId(ctx)
        reloadDevices()
        // Without configuration no Link is created, and every later send is dropped.
        if (!Prefs.isConfigured(ctx)) return
        val code = Prefs.familyCode(ctx)
        val l = Link(
            url = Prefs.wsUrl(ctx),
            hello = { JSONObject().put("type", "hello").put("role", "son").put("token", code).put("name", Prefs.myName(ctx)).put("hid", Prefs.helperId(ctx)) },
            onMessage = { msg ->
                // Décodage de l'image hors du fil UI, puis application sur le main.
                val frame = if (msg.optString("type") == "screen") decode(msg) else null
                main.post { if (frame != null) showFrame(frame, msg) else handle(msg) }
            },
            onState = { on, err -> main.post {
                connected = on
                error = err
                // On disconnect only the selected device is marked offline; the online map keeps
                // its last values.
                if (!on) deviceOnline = false
                // À chaque (re)connexion, se réinscrire à la présence de tous les liés,
                // puis reprendre l'appareil sélectionné.
                if (on) {
                    // watch carries the ids that are in devices at that moment, so presence is
                    // followed for every linked device.
                    send("watch") { it.put("ids", JSONArray(devices.map { d -> d.id })) }
                    selectedId?.let { sid -> send("select") { it.put("id", sid) } }
                }
            } },
        )
        l.start()
        link = l
    }

    fun stop() {
        link?.stop()
        link = null
        connected = false
    }

    /**
     * Builds {"type": type} and lets build add fields; for example, send("select") { it.put("id",
     * "a1") } sends {"type":"select","id":"a1"}.
     */
    private fun send(type: String, build: ((JSONObject) -> Unit)? = null) {
        val l = link ?: return
        val m = JSONObject().put("type", type)
        build?.invoke(m)
        l.send(m)
    }

    /**
     * Rebuilds the list from Prefs, taking each online flag from the map; deviceName changes only
     * when the selected id is among the linked devices.
     */
    private fun reloadDevices() {
        val ctx = app ?: return
        devices.clear()
        devices.addAll(Prefs.linked(ctx).map { Device(it.id, it.name, online[it.id] == true) })
        // Met à jour le nom affiché de l'appareil sélectionné si connu.
        selectedId?.let { sid -> devices.find { it.id == sid }?.let { deviceName = it.name } }
    }

    fun linkDevice(rawCode: String) {
        // Keeps only digits, so "123 456" becomes "123456" and passes the length check.
        val code = rawCode.filter { it.isDigit() }
        linkError = null
        if (code.length != 6) { linkError = "Le code a 6 chiffres."; return }
        if (!connected) { linkError = "Pas connecté au serveur pour l'instant."; return }
        // linking stays true until a linked or link_error message arrives.
        linking = true
        send("link") { it.put("code", code) }
    }

    /**
     * Does nothing when this device is already selected or start has not run. A session still
     * running on the previous device is stopped before its state is reset.
     */
    fun select(id: String) {
        val ctx = app ?: return
        if (id == selectedId) return
        if (inSession) stopSession()
        Prefs.setSelected(ctx, id)
        Prefs.upsertLinked(ctx, id, "", true)
        selectedId = id
        deviceOnline = online[id] == true
        battery = null; screen = null; hiddenLabel = null
        steps.clear(); history.clear(); currentTask = null
        reloadDevices()
        send("select") { it.put("id", id) }
    }

    fun forget(id: String) {
        // The device is removed locally at once, without waiting for the server to reply.
        send("unlink") { it.put("id", id) }
        drop(id)
    }

    /**
     * Shared by forget and by revoked presence entries; if the selected device is removed, its
     * displayed state is cleared as well.
     */
    private fun drop(id: String) {
        val ctx = app ?: return
        if (id == selectedId && inSession) stopSession()
        Prefs.removeLinked(ctx, id)
        if (id == selectedId) { selectedId = null; deviceName = ""; deviceOnline = false; battery = null }
        reloadDevices()
    }

    fun startTask(text: String, title: String? = null) {
        // Blank input is ignored. A non-blank title replaces the text as the label, but only the
        // trimmed text is sent.
        val t = text.trim(); if (t.isEmpty()) return
        currentTask = title?.takeUnless { it.isBlank() } ?: t
        steps.clear(); result = null; screen = null; hiddenLabel = null
        send("start_task") { it.put("text", t) }
    }
    fun pause() = send("pause")
    fun resume() = send("resume")
    fun stopSession() = send("stop")
    fun takeover() {
        // Starting from idle gives the takeover a task label, so later blocked or done messages
        // can add it to history.
        if (mode == "idle") { currentTask = "Prise en main à distance"; steps.clear(); result = null }
        send("takeover")
    }
    fun refresh() = send("refresh")
    // Envoie un message texte à l'appareil sélectionné.
    fun say(text: String) {
        val t = text.trim(); if (t.isEmpty()) return
        send("say") { it.put("text", t) }
    }

    /**
     * Coordinates are in the frame's pixel space, with screenW sent alongside as the reference
     * width.
     */
    fun tap(x: Int, y: Int) = manual(JSONObject().put("kind", "tap").put("x", x).put("y", y).put("ref_w", screenW))
    /**
     * The swipe duration is fixed at 350 ms.
     */
    fun swipe(x1: Int, y1: Int, x2: Int, y2: Int) = manual(JSONObject().put("kind", "swipe").put("x1", x1).put("y1", y1).put("x2", x2).put("y2", y2).put("duration_ms", 350).put("ref_w", screenW))
    fun key(k: String) = manual(JSONObject().put("kind", "key").put("key", k))
    /** Saisit du texte dans le champ qui a le focus sur l'appareil. */
    fun typeText(text: String) = manual(JSONObject().put("kind", "type_text").put("text", text))
    private fun manual(action: JSONObject) = send("manual") { it.put("action", action) }

    fun sendSecret(text: String) { needSecret = null; send("secret") { it.put("text", text) } }
    fun cancelSecret() { needSecret = null; send("secret_cancel") }
    fun answerConfirm(yes: Boolean) { needConfirm = null; send("confirm") { it.put("yes", yes) } }

    /**
     * Any exception, or bytes that BitmapFactory cannot decode, give null.
     */
    private fun decode(msg: JSONObject): ImageBitmap? = runCatching {
        val bytes = Base64.decode(msg.optString("jpeg"), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }.getOrNull()

    /**
     * width and height fall back to the bitmap's own size when the message does not include them.
     */
    private fun showFrame(img: ImageBitmap, msg: JSONObject) {
        if (!inSession) return // image reçue hors session : ignorée
        screen = img; screenW = msg.optInt("width", img.width); screenH = msg.optInt("height", img.height); hiddenLabel = null
    }

    /**
     * Message types that are not listed here are ignored.
     */
    private fun handle(msg: JSONObject) {
        when (msg.optString("type")) {
            "presence" -> {
                val ctx = app
                val arr = msg.optJSONArray("devices") ?: return
                for (i in 0 until arr.length()) {
                    val d = arr.optJSONObject(i) ?: continue
                    val did = d.optString("id")
                    // A revoked id acts only if it is still linked; continue skips the presence
                    // update for it.
                    if (d.optBoolean("revoked")) {
                        devices.find { it.id == did }?.let {
                            val who = it.name.ifBlank { "Cet appareil" }
                            notice = "$who n'est plus lié à toi. Il faut un nouveau code pour le relier."
                            drop(did)
                        }
                        continue
                    }
                    // Comparing with the previous value sends select only when the device goes
                    // from offline to online, not on every presence message.
                    val wasOnline = online[did] == true
                    online[did] = d.optBoolean("online")
                    // L'appareil sélectionné vient de se connecter : on le resélectionne.
                    if (did == selectedId && online[did] == true && !wasOnline) {
                        send("select") { it.put("id", did) }
                    }
                    val name = d.optString("name")
                    // Names are saved only for devices that are already linked, so presence never
                    // adds an unknown device.
                    if (ctx != null && name.isNotBlank() && devices.any { it.id == did }) {
                        Prefs.upsertLinked(ctx, did, name, false)
                    }
                    if (did == selectedId) deviceOnline = d.optBoolean("online")
                }
                // Rebuilt once after the loop so that devices reflects the updated online map.
                reloadDevices()
            }
            "linked" -> {
                // Cleared before the context check, so the spinner stops even before start has
                // run.
                linking = false
                val ctx = app ?: return
                val did = msg.optString("id")
                online[did] = msg.optBoolean("online")
                Prefs.upsertLinked(ctx, did, msg.optString("name"), true)
                reloadDevices()
                // select returns early when this id is already selected.
                select(did) // une fois lié, on le sélectionne
            }
            "notice" -> { notice = msg.optString("text"); steps.add(msg.optString("text")) }
            "status" -> {
                val did = msg.optString("deviceId")
                // Also ignored when nothing is selected, because selectedId is then null.
                if (did != selectedId) return // statut d'un autre appareil : ignoré
                val nm = msg.optString("deviceName")
                if (nm.isNotBlank()) { deviceName = nm; app?.let { Prefs.upsertLinked(it, did, nm, false) } }
                deviceOnline = msg.optBoolean("deviceOnline")
                online[did] = deviceOnline
                // When the message has no battery field, the last known value is kept.
                battery = if (msg.has("battery")) msg.optInt("battery") else battery
                val newMode = msg.optString("mode", "idle")
                // Leaving a session drops any prompt that is still pending.
                if (newMode == "idle" && mode != "idle") { needSecret = null; needConfirm = null }
                mode = newMode
                paused = msg.optBoolean("paused")
                held = msg.optBoolean("held")
                guided = msg.optBoolean("guided")
                sharing = msg.optBoolean("sharing")
            }
            "need_secret" -> needSecret = msg.optString("label")
            "blocked" -> {
                blocked = msg.optString("reason")
                // Entries go in at index 0, newest first; clearing currentTask stops a later done
                // message from adding the same task again.
                currentTask?.let { history.add(0, Past(it, "Bloqué", false, msg.optString("reason").takeIf(String::isNotBlank))) }
                currentTask = null
            }
            "done" -> {
                val ok = msg.optBoolean("success")
                result = msg.optString("summary") to ok
                // Unlike blocked, done leaves currentTask set.
                currentTask?.let { history.add(0, Past(it, if (ok) "Réussi" else "Échec", ok, msg.optString("summary").takeIf(String::isNotBlank))) }
            }
            "step" -> steps.add(msg.optString("text"))
            "error" -> { notice = msg.optString("text"); steps.add("Problème : ${msg.optString("text")}") }
            "need_confirm" -> needConfirm = msg.optString("question")
            "link_error" -> { linking = false; linkError = msg.optString("text") }
            "screen_hidden" -> { screen = null; hiddenLabel = msg.optString("label") }
        }
    }
}
