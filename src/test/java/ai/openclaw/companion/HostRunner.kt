package ai.openclaw.companion

import androidkeystore.AndroidKeyStoreProvider
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric as the app's host, with the part of the device it lacks: the Android keystore
 * stand-in, installed before the app's CompanionApp starts.
 */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AndroidKeyStoreProvider.install()
    }
}
