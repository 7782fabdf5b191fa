package ai.openclaw.companion.face

/** Eye glyph shape. */
enum class EyeShape { ROUND, HALF_LID, HAPPY_ARC, CLOSED_LINE }
