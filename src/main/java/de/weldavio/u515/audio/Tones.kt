/*
 * Plays short synthesized alert sounds, one per Kind, on a single background thread. The first
 * play of a kind renders it into 16-bit mono PCM and caches it; later plays reuse the cached clip.
 * Each play builds a static AudioTrack, writes the whole clip, sleeps until it has finished and
 * then releases the track. Because the executor has one thread and each task blocks for the clip's
 * length, queued sounds play one after another in call order. Mix adds tone and bell voices into a
 * float buffer, and pcm scales that buffer to a chosen peak.
 */
package de.weldavio.u515.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/**
 * Synthesized alert tones: the startup chime and the state changes (fan, heating, fault, notices,
 * scanner feedback). Tones are synthesized in software (harmonics, envelopes, vibrato), rendered
 * once per kind and cached, and played through a short-lived [android.media.AudioTrack] on a
 * single background thread.
 */
object Tones {
    enum class Kind { Startup, FanOn, FanOff, Hot, Critical, ScanOk, ScanFault, Notice, Resolved }

    /**
     * Volatile so that a change from any thread is seen by callers of play; it is checked only
     * when a sound is queued, so sounds already queued still play.
     */
    @Volatile var enabled: Boolean = true

    private const val RATE = 44100

    /**
     * Filled lazily, one entry per kind, so each kind is synthesized at most once.
     */
    private val cache = HashMap<Kind, ShortArray>()
    private val player: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Returns at once; rendering and playback happen on the player thread, and any exception there
     * is swallowed.
     */
    fun play(kind: Kind) {
        if (!enabled) return
        player.execute {
            val pcm = synchronized(cache) { cache.getOrPut(kind) { render(kind) } }
            try {
                // Hot and Critical play with alarm usage, and every other kind uses assistance
                // sonification.
                val attr = if (kind == Kind.Critical || kind == Kind.Hot)
                    AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_ASSISTANCE_SONIFICATION
                // The buffer is sized at two bytes per 16-bit sample, because MODE_STATIC needs
                // the whole clip written before play.
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(attr)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(pcm.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                track.write(pcm, 0, pcm.size)
                track.play()
                // Blocks the player thread for the clip length plus 120 ms; for example, Startup
                // has 105840 samples, so the wait is 2400 + 120 = 2520 ms before stop and release.
                Thread.sleep(pcm.size * 1000L / RATE + 120)
                track.stop(); track.release()
            } catch (_: Exception) { /* Audio is best effort */ }
        }
    }

    /**
     * Sums voices into a float buffer of RATE × seconds samples; for example, 0.55 s gives 24255
     * samples.
     */
    private class Mix(seconds: Float) {
        val buf = FloatArray((RATE * seconds).toInt())

        /**
         * Voices add into buf, and samples past the buffer end are dropped.
         */
        fun tone(at: Float, dur: Float, f0: Float, amp: Float, attack: Float = 0.01f,
                 release: Float = 0.08f, f1: Float = f0, harmonic: Float = 0.18f,
                 vibrato: Float = 0f) {
            val start = (at * RATE).toInt()
            val len = (dur * RATE).toInt()
            var ph = 0.0
            for (i in 0 until len) {
                val idx = start + i; if (idx >= buf.size) break
                val t = i.toFloat() / RATE
                // 5.5 Hz vibrato on top of a linear sweep from f0 to f1
                val f = f0 + (f1 - f0) * (t / dur) + sin(2 * PI * 5.5 * t).toFloat() * vibrato
                // Frequency is integrated into the phase, so the sweep and vibrato stay continuous
                // with no clicks.
                ph += 2 * PI * f / RATE
                // Linear fade-in over attack and fade-out over the last release seconds; with
                // attack 0.01, the envelope is 0.5 at t = 0.005.
                val env = min(1f, t / attack) * min(1f, (dur - t) / release).coerceAtLeast(0f)
                val v = sin(ph) + harmonic * sin(2 * ph)
                buf[idx] += (env * (amp * v)).toFloat()
            }
        }

        /** Soft struck tone with a long, natural decay ([f] Hz fundamental). */
        fun bell(at: Float, dur: Float, f: Float, amp: Float, decay: Float = 3.2f) {
            val start = (at * RATE).toInt()
            val len = (dur * RATE).toInt()
            for (i in 0 until len) {
                val idx = start + i; if (idx >= buf.size) break
                val t = i.toFloat() / RATE
                // Uses a 6 ms fade-in, an exponential decay at rate decay, and a 50 ms fade-out at
                // the end.
                val env = min(1f, t / 0.006f) * exp(-decay * t) *
                        min(1f, (dur - t) / 0.05f).coerceAtLeast(0f)
                // The octave partial also dies away with exp(-2t), and a faint partial at 3.01 × f
                // adds inharmonic colour.
                val v = sin(2 * PI * f * t) + 0.22 * sin(2 * PI * f * 2 * t) * exp(-2.0 * t) +
                        0.06 * sin(2 * PI * 3.01 * f * t)
                buf[idx] += (env * (amp * v)).toFloat()
            }
        }

        /**
         * Scales the buffer so its loudest sample reaches peak × Short.MAX_VALUE; with peak 0.6,
         * that sample becomes 19660. The 1e-6 floor avoids dividing by zero on a silent buffer.
         */
        fun pcm(peak: Float = 0.8f): ShortArray {
            val m = buf.maxOf { abs(it) }
            val g = peak / m.coerceAtLeast(1e-6f)
            return ShortArray(buf.size) { (buf[it] * g * Short.MAX_VALUE).toInt().toShort() }
        }
    }

    /**
     * Times and durations are in seconds, and the pcm argument sets each sound's final loudness,
     * independent of the summed amplitudes.
     */
    private fun render(kind: Kind): ShortArray = when (kind) {
        // Soft low two-note ground with rising, airy octave overtones.
        Kind.Startup -> Mix(2.4f).apply {
            tone(0.0f, 2.3f, 110f, 0.20f, 0.5f, 1.1f, harmonic = 0.30f)
            tone(0.0f, 2.3f, 165f, 0.14f, 0.6f, 1.1f)
            tone(0.05f, 2.2f, 220f, 0.12f, 0.7f, 1.0f, vibrato = 0.6f)
            tone(0.30f, 1.6f, 659.3f, 0.10f, 0.02f, 1.2f, harmonic = 0.05f)
            tone(0.55f, 1.5f, 880f, 0.09f, 0.02f, 1.2f, harmonic = 0.05f)
            tone(0.80f, 1.4f, 1318.5f, 0.07f, 0.02f, 1.1f, harmonic = 0.02f, vibrato = 2.0f)
            tone(1.05f, 1.2f, 1760f, 0.04f, 0.02f, 1.0f, harmonic = 0.0f, vibrato = 3.0f)
        }.pcm(0.60f)
        Kind.FanOn -> Mix(0.55f).apply {
            tone(0.00f, 0.16f, 520f, 0.5f, release = 0.1f, f1 = 700f)
            tone(0.17f, 0.30f, 780f, 0.5f, release = 0.22f, f1 = 1040f)
        }.pcm(0.55f)
        Kind.FanOff -> Mix(0.55f).apply {
            tone(0.00f, 0.16f, 1040f, 0.5f, release = 0.1f, f1 = 780f)
            tone(0.17f, 0.30f, 700f, 0.5f, release = 0.22f, f1 = 480f)
        }.pcm(0.50f)
        Kind.Hot -> Mix(1.8f).apply {     // a warm descending "danger building" bell
            bell(0.00f, 1.0f, 784f, 0.55f); bell(0.32f, 1.0f, 659.3f, 0.55f)
            bell(0.64f, 1.15f, 523.3f, 0.60f)
        }.pcm(0.70f)
        Kind.Critical -> Mix(2.0f).apply { // slower descending alarm, singing bells
            // Two rounds 0.9 s apart give bell onsets at 0, 0.3, 0.9 and 1.2 s.
            repeat(2) { r ->
                bell(r * 0.9f, 0.9f, 698.5f, 0.6f, decay = 2.6f)
                bell(r * 0.9f + 0.3f, 0.9f, 523.3f, 0.6f, decay = 2.6f)
            }
        }.pcm(0.80f)
        Kind.Notice -> Mix(1.6f).apply {   // a calmer, informational two-note bell
            bell(0.00f, 1.2f, 659.3f, 0.5f, decay = 2.8f); bell(0.26f, 1.3f, 880f, 0.45f, decay = 2.6f)
        }.pcm(0.55f)
        Kind.Resolved -> Mix(1.4f).apply { // a gentle rising three-note resolution
            bell(0.00f, 1.0f, 523.3f, 0.45f); bell(0.18f, 1.0f, 659.3f, 0.45f)
            bell(0.36f, 1.1f, 784f, 0.45f)
        }.pcm(0.45f)
        Kind.ScanOk -> Mix(0.70f).apply {
            tone(0.00f, 0.20f, 660f, 0.5f, release = 0.1f)
            tone(0.18f, 0.45f, 990f, 0.5f, release = 0.35f)
        }.pcm(0.50f)
        Kind.ScanFault -> Mix(0.80f).apply {
            tone(0.00f, 0.25f, 440f, 0.5f, release = 0.1f, harmonic = 0.3f)
            tone(0.25f, 0.50f, 330f, 0.5f, release = 0.35f, harmonic = 0.3f)
        }.pcm(0.60f)
    }

    private fun decay(t: Float, k: Float): Float = exp(-k * t)
}
