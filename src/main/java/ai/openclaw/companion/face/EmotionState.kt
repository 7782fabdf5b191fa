package ai.openclaw.companion.face

/**
 * Emotion state. Each emotion carries its animation parameters:
 * [eyeScale] scales the eye glyph; [eyeRgba] tints the eye; [eyesClosed]
 * replaces the eye with a closed form; [lipSync] gates mouth animation;
 * [headTiltDeg] is the head tilt; [liveliness] is an animation-rate
 * multiplier.
 */
enum class EmotionState(
    val eyeScale: Float,
    val eyeRgba: FaceColor,
    val eyesClosed: Boolean,
    val lipSync: Boolean,         // gates mouth animation.
    val headTiltDeg: Float = 0f,
    val liveliness: Float = 1f,
) {
    // Idle — the calm default.
    NEUTRAL(
        eyeScale = 1.0f,
        eyeRgba = FaceColor.fromArgb(0xFFFF_CE86L),
        eyesClosed = false,
        lipSync = false,
        headTiltDeg = 0f,
        liveliness = 1f,
    ),

    // Listening — slightly larger eyes, calmer animation.
    LISTENING(
        eyeScale = 1.04f,
        eyeRgba = FaceColor.fromArgb(0xFFFF_D79AL),
        eyesClosed = false,
        lipSync = false,
        headTiltDeg = 0f,
        liveliness = 0.35f,
    ),

    // Thinking — small tilt + slow drift. The tilt is negative so it reads
    // as "thinking head".
    THINKING(
        eyeScale = 0.99f,
        eyeRgba = FaceColor.fromArgb(0xFFFF_CE86L),
        eyesClosed = false,
        lipSync = false,
        headTiltDeg = -3f,
        liveliness = 0.6f,
    ),

    // Speaking — lipSync flips on so the mouth animates.
    SPEAKING(
        eyeScale = 1.02f,
        eyeRgba = FaceColor.fromArgb(0xFFFF_D296L),
        eyesClosed = false,
        lipSync = true,
        headTiltDeg = 0f,
        liveliness = 1f,
    ),

    // Happy — eyes closed.
    HAPPY(
        eyeScale = 1.02f,
        eyeRgba = FaceColor.fromArgb(0xFFFF_D866L),
        eyesClosed = true,
        lipSync = false,
        headTiltDeg = 0f,
        liveliness = 1f,
    ),

    // Curious — with a head tilt.
    CURIOUS(
        eyeScale = 1.0f,
        eyeRgba = FaceColor.fromArgb(0xFFFF_CE86L),
        eyesClosed = false,
        lipSync = false,
        headTiltDeg = 10f,
        liveliness = 1f,
    ),

    // Sleeping — dim, eyes closed, slow. Liveliness at 0.2 so animation
    // is muffled.
    SLEEPING(
        eyeScale = 0.94f,
        eyeRgba = FaceColor.fromArgb(0xFF8A_8578L),
        eyesClosed = true,
        lipSync = false,
        headTiltDeg = 0f,
        liveliness = 0.2f,
    ),

    // Surprised — wide eyes, fast animation.
    SURPRISED(
        eyeScale = 1.06f,
        eyeRgba = FaceColor.fromArgb(0xFFFF_D9A4L),
        eyesClosed = false,
        lipSync = false,
        headTiltDeg = 0f,
        liveliness = 1.3f,
    ),

    // Annoyed — skewed tilt.
    ANNOYED(
        eyeScale = 0.98f,
        eyeRgba = FaceColor.fromArgb(0xFFFF_C078L),
        eyesClosed = false,
        lipSync = false,
        headTiltDeg = -3f,
        liveliness = 0.5f,
    ),

    // Tired — narrowed eyes, slower drift, slight tilt.
    TIRED(
        eyeScale = 0.98f,
        eyeRgba = FaceColor.fromArgb(0xFFFF_CE86L),
        eyesClosed = false,
        lipSync = false,
        headTiltDeg = -2f,
        liveliness = 0.45f,
    );

    /** Alias of [eyeRgba]. */
    val eyeColor: FaceColor get() = eyeRgba
}
