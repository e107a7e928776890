package de.weldavio.u515.obd

import de.weldavio.u515.data.ConnectionState
import de.weldavio.u515.data.ResearchState
import java.io.File
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Fan research for [LiveSource]: opens the engine computer's channel (TP 2.0 on CAN, else K-Line),
 * finds the measuring blocks that answer, then records them in rounds to a CSV file with the
 * FAN ON / FAN OFF markers the driver sets. The whole run holds the source's mutex, so live
 * polling pauses until the adapter has been set up again.
 */
class ResearchRecorder(private val src: LiveSource) {
    private val _state = MutableStateFlow(ResearchState())
    val state: StateFlow<ResearchState> = _state.asStateFlow()

    // Set by stop(); the loop checks it between block reads (a blocking read cannot be cancelled).
    @Volatile private var stopping = false
    @Volatile private var t0 = 0L
    // The open channel's disconnect, called when the run ends.
    private var closeChannel: (() -> Unit)? = null
    // Guards the writer: markers come from the main thread, samples from the loop.
    private val lock = Any()
    private var out: Writer? = null

    /** Starts a run writing into a new file in [dir]; only while the car is live. */
    fun start(dir: File) {
        if (_state.value.running) return
        val scope = src.runScope
        if (src._state.value.connection != ConnectionState.Live || src.link == null || scope == null) {
            _state.value = ResearchState(phase = "Not started", error = "Not connected: research needs the live car.")
            return
        }
        stopping = false
        _state.value = ResearchState(running = true, phase = "Waiting for the adapter")
        scope.launch(Dispatchers.IO) {
            src.mutex.withLock {
                var error: String? = null
                try {
                    record(dir)
                } catch (e: Failure) {
                    error = e.message
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    error = "Link lost: ${e.message ?: e.javaClass.simpleName}"
                } finally {
                    runCatching { closeChannel?.invoke() }
                    closeChannel = null
                    finish(error)
                }
                // The channel left the adapter in another protocol and header: set it up for polling again.
                runCatching { src.setUpAdapter() }
            }
        }
    }

    /** Ends the loop; the run then closes the channel and the file and live polling resumes. */
    fun stop() {
        stopping = true
    }

    /** Writes a FAN ON / FAN OFF marker row and counts it. */
    fun mark(on: Boolean) {
        if (!row("%s,%s,".format(Locale.US, time(), if (on) "FAN ON" else "FAN OFF"))) return
        _state.update { if (on) it.copy(fanOnMarks = it.fanOnMarks + 1) else it.copy(fanOffMarks = it.fanOffMarks + 1) }
    }

    /** One adapter exchange line from [LiveSource.log]; kept while a run is on, so a failure can show it. */
    fun trace(line: String) {
        if (!_state.value.running) return
        _state.update { it.copy(trace = (it.trace + line).takeLast(TRACE_LINES)) }
    }

    private class Failure(message: String) : Exception(message)

    /** Opens the file and the channel, searches the blocks, then records them until stopped. */
    private suspend fun record(dir: File) {
        t0 = System.nanoTime()
        dir.mkdirs()
        val file = File(dir, "fan-research-%s.csv".format(SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())))
        synchronized(lock) { out = file.bufferedWriter().apply { write("time_s,block,bytes\n") } }
        _state.update { it.copy(filePath = file.absolutePath) }
        val link = src.link ?: throw Failure("Not connected")
        val read: (Int) -> List<Int>?
        if ("CAN" in src.protocol || "15765" in src.protocol) {
            phase("Opening the TP 2.0 channel")
            val tp = Tp20(link, src::log)
            closeChannel = tp::close
            tp.configureAdapter()
            if (!tp.open() || !tp.startDiagnosticSession()) throw Failure("The engine computer opened no TP 2.0 channel")
            read = tp::readGroup
        } else {
            phase("Waking the K-Line")
            val k = KLine(link, src::log)
            closeChannel = k::close
            if (!k.open()) throw Failure("The engine computer did not answer on the K-Line")
            read = k::readGroup
        }
        val groups = ArrayList<Int>()
        for (g in 1..255) {
            if (ended()) return
            if (read(g) != null) groups += g
            _state.update { it.copy(phase = "Searching blocks $g/255", groups = groups.size, elapsedSec = elapsed()) }
        }
        if (groups.isEmpty()) throw Failure("No measuring block answered")
        phase("Recording")
        while (!ended()) {
            var answered = 0
            for (g in groups) {
                if (ended()) break
                val bytes = read(g) ?: continue
                answered++
                row("%s,%d,%s".format(Locale.US, time(), g, bytes.joinToString(" ") { "%02X".format(it) }))
                _state.update { it.copy(samples = it.samples + 1, elapsedSec = elapsed()) }
            }
            // A round in which no block answers means the engine computer is gone.
            if (answered == 0 && !stopping) throw Failure("The measuring blocks stopped answering")
            _state.update { it.copy(sweeps = it.sweeps + 1) }
        }
    }

    /** Closes the file (dropped when it holds no sample, so SHARE stays off) and ends the run. */
    private fun finish(error: String?) {
        synchronized(lock) {
            runCatching { out?.close() }
            out = null
        }
        val keep = _state.value.samples > 0
        if (!keep) _state.value.filePath?.let { File(it).delete() }
        _state.update {
            it.copy(
                running = false, phase = if (error == null) "Stopped" else "Failed", error = error,
                elapsedSec = elapsed(), filePath = it.filePath.takeIf { _ -> keep },
            )
        }
    }

    // A restart of the source cancels the run; the reads block, so the loop asks between them.
    private suspend fun ended(): Boolean {
        currentCoroutineContext().ensureActive()
        return stopping
    }

    private fun phase(p: String) = _state.update { it.copy(phase = p) }

    private fun row(line: String): Boolean = synchronized(lock) {
        val w = out ?: return false
        w.write(line); w.write("\n")
        true
    }

    private fun elapsed() = if (t0 == 0L) 0 else ((System.nanoTime() - t0) / 1_000_000_000L).toInt()

    // Seconds since the run began, to the millisecond.
    private fun time() = "%.3f".format(Locale.US, (System.nanoTime() - t0) / 1e9)

    private companion object {
        const val TRACE_LINES = 24
    }
}
