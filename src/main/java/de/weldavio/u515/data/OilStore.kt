/*
 * Reads and writes an OilState in a private preferences file, using one key per field. When a key
 * is absent, load falls back to the same defaults as the OilState constructor.
 */
package de.weldavio.u515.data

import android.content.Context

/** Persists [OilState] in SharedPreferences. */
class OilStore(context: Context) {
    private val sp = context.getSharedPreferences("u515_oil", Context.MODE_PRIVATE)

    /**
     * The odometer is stored in metres under "odoM", while the change and level-check positions
     * are stored in kilometres.
     */
    fun load(): OilState = OilState(
        setUp = sp.getBoolean("setUp", false),
        odoMeters = sp.getLong("odoM", 0),
        changedAtKm = sp.getLong("changedKm", 0),
        changedAtMs = sp.getLong("changedMs", 0),
        intervalKm = sp.getInt("interval", 9000),
        levelCheckedAtKm = sp.getLong("levelKm", 0),
        soonStage = sp.getInt("soon", 0),
    )

    /**
     * apply() writes to disk asynchronously, but a following load in the same process already sees
     * the new values.
     */
    fun save(s: OilState) {
        sp.edit()
            .putBoolean("setUp", s.setUp)
            .putLong("odoM", s.odoMeters)
            .putLong("changedKm", s.changedAtKm)
            .putLong("changedMs", s.changedAtMs)
            .putInt("interval", s.intervalKm)
            .putLong("levelKm", s.levelCheckedAtKm)
            .putInt("soon", s.soonStage)
            .apply()
    }
}
