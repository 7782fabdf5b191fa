package ai.openclaw.companion.state

import ai.openclaw.companion.camera.BlindReason
import ai.openclaw.companion.face.EmotionState
import ai.openclaw.companion.face.Mood

/**
 * Gesundheit der Fähigkeiten (Gateway/Kamera/Mikro). Sie überlagert nur Emotion und Stimmung,
 * nie den State selbst.
 *
 * Schichtung: base(State) → Mood → Gesundheitsüberlagerung(emotion/mood).
 */
data class CompanionHealth(
    val gatewayConnected: Boolean = true,
    val gatewayAttempts: Int = 0,
    val gatewayErrorCode: String? = null,
    /** null = sehfähig; sonst der Grund, warum die Kamera nicht sieht. */
    val cameraBlind: BlindReason? = null,
    val microphoneGranted: Boolean = true,
) {
    /**
     * Attempt count and error code only surface while disconnected; a connected gateway yields
     * null whatever values they hold.
     */
    val gateway: CapabilityIssue.GatewayOffline?
        get() = if (gatewayConnected) null else CapabilityIssue.GatewayOffline(gatewayAttempts, gatewayErrorCode)
    /**
     * Any non-null reason counts, so this issue exists exactly when blind is true.
     */
    val camera: CapabilityIssue.CameraBlind?
        get() = cameraBlind?.let { CapabilityIssue.CameraBlind(it) }
    val microphone: CapabilityIssue.MicrophoneMuted?
        get() = if (microphoneGranted) null else CapabilityIssue.MicrophoneMuted
    /** Geordnet nach Priorität (Gateway → Kamera → Mikro); der erste ist das Dringendste. */
    val issues: List<CapabilityIssue>
        get() = listOfNotNull(gateway, camera, microphone)
    /**
     * Both overlays read only this first issue. With no issues it is null and they return their
     * base unchanged; camera or microphone issues never alter emotion or mood.
     */
    val primary: CapabilityIssue?
        get() = issues.firstOrNull()

    /** true, solange die Kamera aus irgendeinem Grund nicht sieht. */
    val blind: Boolean
        get() = cameraBlind != null

    /**
     * Überlagerung auf der Emotion: nur ein Gateway-Ausfall ändert sie (→ Ärgerlich);
     * Kamera/Mikro lassen die Basis-Emotion stehen.
     */
    fun overlayEmotion(base: EmotionState): EmotionState = when (primary) {
        is CapabilityIssue.GatewayOffline -> EmotionState.ANNOYED
        is CapabilityIssue.CameraBlind, is CapabilityIssue.MicrophoneMuted, null -> base
    }

    /** Nur das Gateway besitzt einen Stimmungs-Hinweis (→ Genervt); sonst bleibt die Basis. */
    fun overlayMood(base: Mood): Mood =
        if (primary is CapabilityIssue.GatewayOffline) Mood.ANNOYED else base
}
