package de.weldavio.u515

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import de.weldavio.u515.data.AppSettings
import de.weldavio.u515.data.ConnectionState
import de.weldavio.u515.data.Prefs
import de.weldavio.u515.stubs.ElmAdapter
import de.weldavio.u515.stubs.SimCar
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: view models from the provider as the activity gets them, and the adapter stand-in
 * paired and chosen in the settings earlier, as the app finds it when it starts. [close] after
 * each test.
 */
class StandIn {
    val app: Application = ApplicationProvider.getApplicationContext()
    private val store = ViewModelStore()
    var elm: ElmAdapter? = null

    fun vm(): DashboardViewModel =
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[DashboardViewModel::class.java]

    /** Pairs the adapter stand-in with [car] and chooses it in the settings; [demo] keeps it unused. */
    fun pair(car: SimCar, demo: Boolean = false) {
        elm = ElmAdapter(car).attach(address = ADDR, name = "OBDLink MX+")
        Prefs(app).save(AppSettings(demoMode = demo, deviceAddress = ADDR, deviceName = "OBDLink MX+"))
    }

    /** A view model reading [car] through the adapter stand-in. */
    fun model(car: SimCar): DashboardViewModel {
        pair(car)
        return vm()
    }

    fun live(vm: DashboardViewModel) = until { vm.state.value.connection == ConnectionState.Live }

    /** Runs the main looper until [cond] holds; the live source talks on real threads meanwhile. */
    fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Clearing the store cancels the view models' sources. */
    fun close() {
        store.clear()
        elm?.close()
    }

    companion object {
        const val ADDR = "00:11:22:33:44:55"
    }
}
