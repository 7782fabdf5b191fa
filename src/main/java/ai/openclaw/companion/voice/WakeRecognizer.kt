package ai.openclaw.companion.voice

// Kleine Abstraktion ueber den "auf Trigger-Phrasen lauschenden" Erkenner, damit
// der Aufrufer die Engine nicht hartkodiert.
interface WakeRecognizer : AutoCloseable {
    // Setzt die Trigger-Phrasen, auf die gelauscht wird.
    fun setTriggers(triggers: List<String>)

    // Beginnt das Lauschen. Gibt false zurueck, wenn der Start scheitert.
    fun start(): Boolean

    // Haelt das Lauschen an.
    fun stop()

    // Optionaler Pegel-Horcher (normalisierte Lautstaerke).
    // No-op fuer Engines ohne Mikrofon-Pegel.
    fun setOnLevel(listener: (Float) -> Unit) {}
}
