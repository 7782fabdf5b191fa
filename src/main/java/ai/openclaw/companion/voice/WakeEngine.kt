package ai.openclaw.companion.voice

// Welcher Wake-Erkenner laeuft.
enum class WakeEngine(val label: String) {
    // Genauere on-device-Engine.
    ON_DEVICE("genau"),

    // Eigener leichter akustischer Schluessel-Spotter.
    ACOUSTIC("einfach"),

    // Wake-Word komplett abgeschaltet.
    NONE("aus"),
}
