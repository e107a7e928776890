package de.weldavio.u515.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import java.util.Locale
import kotlin.math.exp

/**
 * Exponentially smoothed version of [target]. Smooths by wall-clock time constant
 * rather than a fixed blend factor, so the animation speed stays the same at any frame rate — a
 * per-frame blend converges twice as fast at 120 Hz as at 60 Hz.
 */
@Composable
fun rememberSmoothed(target: Float, tau: Float = 0.08f): State<Float> {
    val value = remember { mutableFloatStateOf(target) }
    // The loop reads the newest target through this state, so the effect keeps running when the
    // target changes. Only a tau change restarts it, and the current value is kept.
    val live = rememberUpdatedState(target)
    LaunchedEffect(tau) {
        var lastFrame = 0L
        while (true) {
            withFrameNanos { nanos ->
                if (lastFrame != 0L) {
                    // Gaps are capped at 0.1 s so a stalled or resumed frame clock moves only part
                    // of the way instead of snapping. At 60 Hz, dt ≈ 0.0167 s and tau 0.08 give
                    // alpha ≈ 0.19.
                    val dt = ((nanos - lastFrame) / 1_000_000_000f).coerceIn(0f, 0.1f)
                    val alpha = 1f - exp(-dt / tau)
                    val next = value.floatValue + (live.value - value.floatValue) * alpha
                    // Close to the target a step gets too small for a Float to add, and the value
                    // would stop just short of it; once a step no longer moves it, it takes the target.
                    value.floatValue = if (next == value.floatValue && alpha > 0f) live.value else next
                }
                lastFrame = nanos
            }
        }
    }
    return value
}

/**
 * All motion is glide-ups, not snaps. Two stages shape the output.
 *
 * Stage 1 — arrival ramp. Raw samples can repeat, which would freeze the readout between new
 * values. On each NEW value we ramp from the current point toward it over this glide's own
 * *measured* interval between arrivals, then hold it flat until the next value arrives. That keeps
 * the readout moving continuously between sparse samples without overshooting, and adapts to a
 * faster or slower sample rate. Repeats are ignored, so a steady input plateaus at the true value.
 *
 * Stage 2 — frame-rate-independent smoothing. The ramped signal is low-passed with a fixed time
 * constant of 45 ms, so the move is exponential ease-out (fast, then settling) and reads as
 * softened — never a per-frame blend that jitters across display refresh rates.
 */
@Composable
fun rememberGlide(target: Float): State<Float> {
    val value = remember { mutableFloatStateOf(target) }
    val live = rememberUpdatedState(target)
    LaunchedEffect(Unit) {
        var lastFrame = 0L
        // Arrival (ramp) tracking.
        var lastTarget = live.value
        var lastArrival = 0L
        var glideInterval = 0.30f
        var source = live.value
        var to = live.value
        var stageStart = 0L
        // The ramped output and a second smoother stage ridden behind it — two cascaded
        // low-pass stages read as softer than one comparable-length stage (a critically damped
        // feel rather than a crisp snap), which is the "everything glides" look. The lag this
        // adds (~2τ at constant velocity) stays a fixed delay, so it softens arrivals instead
        // of smearing them.
        var o1 = live.value
        var o2 = live.value

        while (true) {
            withFrameNanos { nanos ->
                val t = live.value
                // Stage 1: when a genuinely new sample lands, glide to it over its measured interval.
                if (t != lastTarget) {
                    if (lastArrival != 0L) {
                        // Gaps are clamped to 0.06–1.2 s. The running average then moves 35%
                        // toward each gap: with 0.30 s held and 0.50 s measured, the result is
                        // 0.37 s.
                        val measured = ((nanos - lastArrival) / 1_000_000_000f).coerceIn(0.06f, 1.2f)
                        glideInterval += (measured - glideInterval) * 0.35f
                    }
                    lastArrival = nanos
                    // Before the first new value stageStart is 0, so frac = 1 and source becomes
                    // to. After that, a value landing mid-ramp moves source forward by the elapsed
                    // fraction rather than restarting from the old origin.
                    val frac = if (stageStart == 0L) 1f
                    else ((nanos - stageStart) / 1_000_000_000f / glideInterval).coerceIn(0f, 1f)
                    source += (to - source) * frac
                    to = t
                    stageStart = nanos
                    lastTarget = t
                }
                // Ramp over 5% more than the measured interval, so it doesn't land before the next sample.
                val tOut = if (stageStart == 0L) 1f
                else ((nanos - stageStart) / 1_000_000_000f / (glideInterval * 1.05f)).coerceIn(0f, 1f)
                val outSetpoint = source + (to - source) * tOut

                // Stage 2: fixed-τ exponential smoothing on dt → same speed at 60 and 120 Hz.
                // Time constant in seconds. Larger = softer/slower; smaller = tracks more snappily.
                if (lastFrame != 0L) {
                    // dt is capped at 0.05 s. At 60 Hz, alpha ≈ 1 − exp(−0.0167/0.045) ≈ 0.31 per
                    // stage.
                    val dt = ((nanos - lastFrame) / 1_000_000_000f).coerceIn(0f, 0.05f)
                    val alpha = 1f - exp(-dt / 0.045f)
                    o1 += (outSetpoint - o1) * alpha
                    o2 += (o1 - o2) * alpha
                } else {
                    // The first frame has no dt, so both stages start at the setpoint.
                    o1 = outSetpoint
                    o2 = outSetpoint
                }
                lastFrame = nanos
                value.floatValue = o2
            }
        }
    }
    return value
}

/** Seconds since the first frame after first composition. */
@Composable
fun rememberFrameSeconds(): State<Float> {
    val value = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        var origin = 0L
        while (true) {
            withFrameNanos { nanos ->
                if (origin == 0L) origin = nanos
                value.floatValue = (nanos - origin) / 1_000_000_000f
            }
        }
    }
    return value
}

/**
 * The value is truncated, then grouped with spaces, so 12345.6 gives "12 345".
 */
fun formatRpm(rpm: Float): String = String.format(Locale.US, "%,d", rpm.toInt()).replace(',', ' ')

fun formatClock(seconds: Int): String {
    // Negative input shows as zero. For example, 3725 gives "1:02:05" and 125 gives "02:05".
    val s = seconds.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
    else String.format(Locale.US, "%02d:%02d", m, sec)
}

/**
 * Null shows as an em dash. For example, 3.14159 with 2 decimals gives "3.14".
 */
fun Float?.orDash(decimals: Int = 0): String =
    if (this == null) "—" else String.format(Locale.US, "%.${decimals}f", this)
