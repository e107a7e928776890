package de.weldavio.u515

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import de.weldavio.u515.ui.Dashboard
import kotlinx.coroutines.launch

/**
 * The launcher activity: shows the dashboard, follows the charger for [DashboardViewModel.setPowered]
 * and the auto close setting, and keeps the screen at least as bright as the settings ask.
 */
class MainActivity : ComponentActivity() {

    private val vm: DashboardViewModel by viewModels()

    /** Charging on/off; when it stops with auto close on, the drive is over and the app closes. */
    private val power = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val on = intent.action == Intent.ACTION_POWER_CONNECTED
            vm.setPowered(on)
            if (!on && vm.settings.value.autoClose) finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A rotation or other re-creation keeps the view model, so the splash plays once per start.
        if (savedInstanceState == null) vm.showSplash()

        // The adapter list in the settings and the live source need this runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)

        // The power broadcasts only report changes; the sticky battery intent gives the state now.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        vm.setPowered((battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0)
        registerReceiver(power, IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        })

        // The StateFlow replays its value at once, so this also applies the brightness at start.
        lifecycleScope.launch { vm.settings.collect { applyMinBrightness(it.minBrightnessPct) } }

        setContent { Dashboard(vm) }
    }

    override fun onDestroy() {
        unregisterReceiver(power)
        super.onDestroy()
    }

    /**
     * Raises the window above a system brightness (0–255) below [pct] %; otherwise the window
     * follows the system, so a brighter system setting is never lowered.
     */
    private fun applyMinBrightness(pct: Int) {
        // An unknown system value counts as full brightness: nothing to raise.
        val system = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255)
        val attrs = window.attributes
        attrs.screenBrightness = if (system / 255f < pct / 100f) pct / 100f
        else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = attrs
    }
}
