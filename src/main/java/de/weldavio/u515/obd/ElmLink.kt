package de.weldavio.u515.obd

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * One ELM327 conversation over the streams of a connected serial (RFCOMM) socket.
 * Calls block; run them on Dispatchers.IO.
 */
class ElmLink(
    input: InputStream,
    private val output: OutputStream,
) {
    // A blocking read cannot time out, so bytes arrive on a thread of their own and
    // [command] waits on this queue with its deadline. -1 marks the end of the stream.
    private val incoming = LinkedBlockingQueue<Int>()

    @Volatile
    private var closed = false

    init {
        thread(isDaemon = true, name = "elm-link-reader") {
            try {
                while (true) {
                    val b = input.read()
                    if (b < 0) break
                    incoming.put(b)
                }
            } catch (_: IOException) {
                // A closed socket ends the read with an exception: the link is gone either way.
            }
            closed = true
            incoming.put(-1)
        }
    }

    /**
     * Sends [cmd] with a carriage return and returns the reply up to the `>` prompt, without
     * the prompt and the echo, or what came before [timeoutMs]. Lines stay separated by CR.
     * Throws IOException once the link has closed.
     */
    fun command(cmd: String, timeoutMs: Long): String {
        if (closed) throw IOException("Adapter link closed")
        // Whatever is left of an earlier reply that timed out must not be read as this one's.
        incoming.clear()
        output.write("$cmd\r".toByteArray(Charsets.US_ASCII))
        output.flush()
        val sb = StringBuilder()
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (true) {
            val left = deadline - System.nanoTime()
            if (left <= 0) break
            val b = incoming.poll(left, TimeUnit.NANOSECONDS) ?: break
            if (b < 0) throw IOException("Adapter link closed")
            if (b == '>'.code) break
            // Some adapters send NUL bytes around the prompt.
            if (b != 0) sb.append(b.toChar())
        }
        var reply = sb.toString().trim()
        // With echo on (right after a reset) the reply starts with the command itself.
        if (reply.startsWith("$cmd\r")) reply = reply.substring(cmd.length).trim()
        return reply
    }
}
