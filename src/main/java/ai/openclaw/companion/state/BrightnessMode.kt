/*
 * Brightness modes, each carrying a fixed text label.
 */
package ai.openclaw.companion.state

enum class BrightnessMode(val label: String) {
    AUTO("Auto"), MANUAL("Manuell"), DAY("Tag"), NIGHT("Nacht"),
}
