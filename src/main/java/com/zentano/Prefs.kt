package com.zentano

import android.content.Context

object Prefs {
    private const val FILE = "zentano"

    private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * An unknown stored name yields null instead of throwing, so a renamed Role constant reads as
     * no role.
     */
    fun role(ctx: Context): Role? = sp(ctx).getString("role", null)?.let {
        runCatching { Role.valueOf(it) }.getOrNull()
    }

    fun setRole(ctx: Context, role: Role?) {
        // A null role writes null, which SharedPreferences treats as removing the key, so role()
        // returns null afterwards.
        sp(ctx).edit().putString("role", role?.name).apply()
    }

    /** Whether onboarding is finished; defaults to true once a role has been chosen. */
    fun onboarded(ctx: Context): Boolean =
        sp(ctx).getBoolean("onboarded", role(ctx) != null)

    fun setOnboarded(ctx: Context, done: Boolean) {
        // Finishing onboarding also marks the welcome screen seen; passing false leaves
        // welcome_seen untouched.
        sp(ctx).edit().putBoolean("onboarded", done).also {
            if (done) it.putBoolean("welcome_seen", true)
        }.apply()
    }

    /** Whether the welcome screen has been seen. */
    fun welcomeSeen(ctx: Context): Boolean = sp(ctx).getBoolean("welcome_seen", false)

    // Built-in defaults, used when no override is stored.
    private const val DEFAULT_SERVER = "https://sync.example"
    private const val DEFAULT_CODE = "YOUR_FAMILY_CODE"

    /** Effective server URL (override, else the built-in default). */
    fun serverUrl(ctx: Context): String = serverOverride(ctx).ifBlank { DEFAULT_SERVER }

    fun serverOverride(ctx: Context): String { // full URL, e.g. http://192.168.1.5:8787
        // A stored value equal to DEFAULT_SERVER is not treated as an override.
        val v = sp(ctx).getString("server", "") ?: ""
        return if (v == DEFAULT_SERVER) "" else v
    }

    /** Effective shared family code (override, else the built-in default). */
    fun familyCode(ctx: Context): String = codeOverride(ctx).ifBlank { DEFAULT_CODE }

    fun codeOverride(ctx: Context): String { // shared family code
        // Same handling as serverOverride: the built-in default is not an override.
        val v = sp(ctx).getString("code", "") ?: ""
        return if (v == DEFAULT_CODE) "" else v
    }

    fun save(ctx: Context, server: String, code: String) {
        // Inputs are trimmed; saving a blank value or the built-in default has the same effect as
        // having no override.
        sp(ctx).edit().putString("server", server.trim()).putString("code", code.trim()).apply()
    }

    // Profile name of this device; blank if not set.
    fun myName(ctx: Context): String = sp(ctx).getString("my_name", "") ?: ""

    fun saveMyName(ctx: Context, me: String) {
        sp(ctx).edit().putString("my_name", me.trim()).apply()
    }

    // --- pairing ---
    fun pairCode(ctx: Context): String = sp(ctx).getString("pair_code", "") ?: ""
    /**
     * Zero means no pending pair code.
     */
    fun pairExpires(ctx: Context): Long = sp(ctx).getLong("pair_exp", 0L)
    fun savePair(ctx: Context, code: String, expiresAt: Long) {
        sp(ctx).edit().putString("pair_code", code).putLong("pair_exp", expiresAt).apply()
    }
    fun pairedHelper(ctx: Context): String = sp(ctx).getString("paired_helper", "") ?: ""
    fun pairedHelperId(ctx: Context): String = sp(ctx).getString("paired_helper_id", "") ?: ""
    fun isPaired(ctx: Context): Boolean = pairedHelperId(ctx).isNotBlank()
    /**
     * A null helperId unpairs by clearing the id and name; a non-null one pairs and clears the
     * pending pair code and its expiry.
     */
    fun setPaired(ctx: Context, helperId: String?, helper: String) {
        sp(ctx).edit().putString("paired_helper_id", helperId ?: "")
            .putString("paired_helper", if (helperId == null) "" else helper)
            .also { if (helperId != null) it.putString("pair_code", "").putLong("pair_exp", 0L) }
            .apply()
    }

    /** Random 32-hex-character helper ID, generated once and stored. */
    fun helperId(ctx: Context): String {
        // The first call fixes the ID; later calls return the stored value.
        sp(ctx).getString("helper_id", null)?.let { return it }
        val b = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
        // Each of the 16 bytes becomes two lowercase hex digits (a byte of -1 gives "ff"), so the
        // ID is 32 characters.
        val id = b.joinToString("") { "%02x".format(it) }
        sp(ctx).edit().putString("helper_id", id).apply()
        return id
    }

    /** This phone's random 9-digit device ID (no leading 0), generated once and stored. */
    fun deviceId(ctx: Context): String {
        sp(ctx).getString("device_id", null)?.let { return it }
        val rng = java.security.SecureRandom()
        // The first digit is 1–9 and the rest 0–9, so the ID always has 9 digits and passes the
        // 9-character filter in linked().
        val id = (1..9).map { if (it == 1) (1 + rng.nextInt(9)) else rng.nextInt(10) }.joinToString("")
        sp(ctx).edit().putString("device_id", id).apply()
        return id
    }

    /** Friendly name chosen for this phone. */
    fun deviceName(ctx: Context): String = sp(ctx).getString("device_name", "") ?: ""
    fun saveDeviceName(ctx: Context, name: String) {
        sp(ctx).edit().putString("device_name", name.trim()).apply()
    }

    // ---- linked devices ----
    // Stored as a JSON array of {id, name, used (ms)}; only 9-character ids are returned, most recent first.

    fun linked(ctx: Context): List<LinkedDevice> {
        // Unparsable stored JSON yields an empty list instead of an exception.
        val arr = runCatching { org.json.JSONArray(sp(ctx).getString("linked", "[]")) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Missing fields read as "" and 0, so an entry without an id is dropped by the length
            // filter.
            LinkedDevice(o.optString("id"), o.optString("name"), o.optLong("used"))
        }.filter { it.id.length == 9 }.sortedByDescending { it.lastUsed }
    }

    /**
     * Order is not significant here because linked() re-sorts on every read.
     */
    private fun saveLinked(ctx: Context, list: List<LinkedDevice>) {
        val arr = org.json.JSONArray()
        list.forEach { arr.put(org.json.JSONObject().put("id", it.id).put("name", it.name).put("used", it.lastUsed)) }
        sp(ctx).edit().putString("linked", arr.toString()).apply()
    }

    /** Add or update a device (name + last-used). [touch] refreshes last-used to now. */
    fun upsertLinked(ctx: Context, id: String, name: String, touch: Boolean) {
        val list = linked(ctx).toMutableList()
        val i = list.indexOfFirst { it.id == id }
        val prev = if (i >= 0) list[i] else null
        // A blank name keeps the previous name, or "" for a new device.
        val n = name.ifBlank { prev?.name ?: "" }
        // New entries always get the current time; existing ones keep theirs unless touch is set.
        val used = if (touch || prev == null) System.currentTimeMillis() else prev.lastUsed
        val item = LinkedDevice(id, n, used)
        if (i >= 0) list[i] = item else list.add(item)
        // The list came from linked(), so this rewrite also drops stored entries whose ids are not
        // 9 characters.
        saveLinked(ctx, list)
    }

    fun removeLinked(ctx: Context, id: String) {
        saveLinked(ctx, linked(ctx).filterNot { it.id == id })
        // Clears the selection so it does not keep pointing at the removed device.
        if (selectedId(ctx) == id) setSelected(ctx, null)
    }

    // Currently selected device id, or null.
    fun selectedId(ctx: Context): String? = sp(ctx).getString("selected", null)
    fun setSelected(ctx: Context, id: String?) = sp(ctx).edit().putString("selected", id).apply()

    /** True when a server URL is set and a saved family code has at least 12 characters. */
    fun isConfigured(ctx: Context) =
        serverUrl(ctx).isNotBlank() && codeOverride(ctx).length >= 12

    fun wsUrl(ctx: Context): String {
        var u = serverUrl(ctx).trim().trimEnd('/')
        u = when {
            u.startsWith("https://") -> "wss://" + u.removePrefix("https://")
            u.startsWith("http://") -> "ws://" + u.removePrefix("http://")
            u.startsWith("ws://") || u.startsWith("wss://") -> u
            // No scheme: assume plain ws.
            else -> "ws://$u"
        }
        // A URL that already ends in /ws keeps it, so the suffix is never doubled.
        return if (u.endsWith("/ws")) u else "$u/ws"
    }
}
