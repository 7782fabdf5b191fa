package ai.openclaw.companion.voice

import ai.openclaw.companion.network.SettingsRepository

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Restarts the [WakeWordService] automatically after a device reboot or a
 * package replacement — but only when the user has explicitly opted in and
 * the microphone permission is granted.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        // Checked before any async work, so without permission nothing is read or started.
        if (!MicrophonePermission.isGranted(context)) return
        // Keeps the broadcast alive while settings load on the IO dispatcher.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val repo = SettingsRepository.from(context)
                val current = repo.companionSettings.current()
                if (current.autoStart && current.wakeWordEnabled) {
                    WakeWordService.start(context)
                }
            } finally {
                // In finally, so the pending broadcast is always finished, even when reading
                // settings throws.
                pending.finish()
            }
        }
    }
}
