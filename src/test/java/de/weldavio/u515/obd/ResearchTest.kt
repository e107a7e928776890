package de.weldavio.u515.obd

import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.weldavio.u515.StandIn
import de.weldavio.u515.stubs.Protocol
import de.weldavio.u515.stubs.SimCar
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Fan research through the view model against the adapter stand-in: TP 2.0, K-Line, failures. */
@RunWith(AndroidJUnit4::class)
class ResearchTest {
    private val bench = StandIn()
    private val app = bench.app

    @After fun tearDown() = bench.close()

    private fun record(protocol: Protocol): File {
        val car = SimCar().apply { this.protocol = protocol }
        val vm = bench.model(car).also { bench.live(it) }
        vm.startResearch()
        bench.until { vm.research.value.samples >= 8 }
        vm.markFan(true)
        car.fanOn = true
        val n = vm.research.value.samples
        bench.until { vm.research.value.samples >= n + 8 }
        vm.markFan(false)
        vm.stopResearch()
        bench.until { !vm.research.value.running }
        val r = vm.research.value
        assertNull(r.error)
        assertEquals(4, r.groups)
        assertEquals(1 to 1, r.fanOnMarks to r.fanOffMarks)
        assertTrue(r.sweeps >= 4)
        val file = File(r.filePath!!)
        val rows = file.readLines().drop(1).map { it.split(',') }
        assertEquals(r.samples, rows.count { it[1].toIntOrNull() != null })
        assertEquals(listOf("FAN ON", "FAN OFF"), rows.map { it[1] }.filter { it.startsWith("FAN") })
        // Block 130's fan bit follows the car: off before the FAN ON marker, on in the rounds after it.
        val fan = rows.map { it[1] to it[2] }
        val on = fan.indexOf("FAN ON" to "")
        assertTrue(fan.take(on).filter { it.first == "130" }.all { "10 03 00" in it.second })
        assertTrue(fan.drop(on).any { it.first == "130" && "10 03 01" in it.second })
        // The adapter is set up again and polling resumes.
        car.speedKmh = 63f
        bench.until { vm.state.value.speedKmh == 63f }
        return file
    }

    @Test fun recordsOverTp20OnCan() {
        val file = record(Protocol.CAN)
        // SHARE hands the file out through the app's FileProvider. Once per run of the tests only: the
        // provider caches its roots, and every test has a files folder of its own.
        val uri = FileProvider.getUriForFile(app, app.packageName + ".files", file)
        assertEquals(file.readText(), app.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test fun recordsOverKLine() {
        record(Protocol.KLINE)
    }

    @Test fun failures() {
        val car = SimCar()
        val vm = bench.model(car)
        // Before the source is live: nothing starts.
        vm.startResearch()
        bench.until { vm.research.value.error != null }
        assertTrue(vm.research.value.error!!.startsWith("Not connected"))
        // An engine computer without measuring blocks: the run ends with the error and its trace.
        bench.live(vm)
        bench.elm!!.vw.blocks = emptySet()
        vm.startResearch()
        bench.until { vm.research.value.phase == "Failed" }
        val r = vm.research.value
        assertEquals("No measuring block answered", r.error)
        assertEquals(0, r.groups)
        assertNull(r.filePath)
        assertTrue(r.trace.any { it.startsWith("TX ") })
        car.speedKmh = 41f
        bench.until { vm.state.value.speedKmh == 41f }
    }

}
