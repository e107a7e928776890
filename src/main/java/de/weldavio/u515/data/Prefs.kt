/*
 * Reads and writes AppSettings in its own private preferences file, with load defaults that match
 * the AppSettings constructor. It also keeps a short scan-history list as a single newline-joined
 * string in the same file.
 */
package de.weldavio.u515.data

import android.content.Context

/** SharedPreferences-backed store for [AppSettings]. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("u515_cockpit", Context.MODE_PRIVATE)

    fun load(): AppSettings = AppSettings(
        demoMode = sp.getBoolean("demo", true),
        deviceAddress = sp.getString("address", null),
        deviceName = sp.getString("name", null),
        capacityAh = sp.getInt("capacity", 60),
        autoClose = sp.getBoolean("autoClose", true),
        matchDashboard = sp.getBoolean("matchDash", true),
        speedOffsetPermille = sp.getInt("speedOffset", 40),
        minBrightnessPct = sp.getInt("minBright", 45),
        sounds = sp.getBoolean("sounds", true),
    )

    /**
     * Saving a null address or name removes that key, so load returns null for it again.
     */
    fun save(s: AppSettings) = sp.edit()
        .putBoolean("demo", s.demoMode)
        .putString("address", s.deviceAddress)
        .putString("name", s.deviceName)
        .putInt("capacity", s.capacityAh)
        .putBoolean("autoClose", s.autoClose)
        .putBoolean("matchDash", s.matchDashboard)
        .putInt("speedOffset", s.speedOffsetPermille)
        .putInt("minBright", s.minBrightnessPct)
        .putBoolean("sounds", s.sounds)
        .apply()

    // --- Scan history: newline-separated, newest first, at most 15 entries ---------------

    fun scanHistory(): List<String> =
        (sp.getString("scanHistory", "") ?: "").split('\n').filter { it.isNotBlank() }

    /**
     * The new line is prepended and the list is cut to 15, so with 15 stored the oldest entry
     * drops off. A repeated line is kept as a second entry, and blank lines vanish on the next
     * read.
     */
    fun addScanHistory(line: String) {
        val merged = (listOf(line) + scanHistory()).take(15)
        sp.edit().putString("scanHistory", merged.joinToString("\n")).apply()
    }
}
