package de.weldavio.u515.data

/**
 * Service reminder for the oil+filter change.
 *
 * Due by **whichever comes first**: mileage (changedAtKm + intervalKm, vs the odometer) or
 * time ([MAX_DAYS] days since the last change, vs wall-clock). An oil-level check is
 * recommended after [LEVEL_CHECK_KM] km since it was last checked.
 *
 * @property odoMeters          cumulative odometer (m).
 * @property changedAtKm        odometer at the last oil+filter change (km).
 * @property changedAtMs        epoch-ms of the last change (0 = not entered; time-trigger off).
 * @property intervalKm         service interval (km).
 * @property levelCheckedAtKm   odometer at the last oil-level check (km).
 * @property soonStage          last early-reminder stage already notified (0 none).
 */
data class OilState(
    val setUp: Boolean = false,
    val odoMeters: Long = 0,
    val changedAtKm: Long = 0,
    val changedAtMs: Long = 0,
    val intervalKm: Int = 9000,
    val levelCheckedAtKm: Long = 0,
    val soonStage: Int = 0,
) {
    /**
     * Integer division truncates, so 59_999_999 m reads as 59_999 km.
     */
    val odoKm: Long get() = odoMeters / 1000
    val nextChangeKm: Long get() = changedAtKm + intervalKm
    /**
     * Goes negative once overdue. E.g. changed at 50 000 km with a 9000 km interval gives next 59
     * 000; at 59 000 km this is 0, which already counts as due.
     */
    val remainingKm: Long get() = nextChangeKm - odoKm
    /**
     * Whole days, truncated. With changedAtMs 0 this stays 0, so dueByTime never fires.
     */
    val daysSinceChange: Long
        get() = if (changedAtMs > 0) (System.currentTimeMillis() - changedAtMs) / 86_400_000L else 0
    /** Due by mileage since the last change. */
    val dueByKm: Boolean get() = setUp && remainingKm <= 0
    /** Due by age (time on the oil) since the last change. */
    val dueByTime: Boolean get() = setUp && daysSinceChange >= MAX_DAYS
    /** Change due — whichever of mileage or age hits first. */
    val due: Boolean get() = dueByKm || dueByTime
    /** A new oil-level check is recommended (≥[LEVEL_CHECK_KM] km driven since the last one). */
    val levelCheckDue: Boolean get() = setUp && odoKm - levelCheckedAtKm >= LEVEL_CHECK_KM

    companion object {
        const val MAX_DAYS = 365L
        const val LEVEL_CHECK_KM = 1_500L
    }
}
