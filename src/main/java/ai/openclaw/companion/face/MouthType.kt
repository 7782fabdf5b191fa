package ai.openclaw.companion.face

/**
 * Discrete mouth shapes the face can show.
 */
enum class MouthType {
    /**
     * Declaration order fixes each shape's ordinal, so reordering changes any value that depends
     * on ordinals.
     */
    LINE,
    SMILE,
    CLOSED,
    FLAT_LINE,
    SMALL_O,
    OPEN_SLIGHT,
    YAWN,
    LIP_SYNC,
}
