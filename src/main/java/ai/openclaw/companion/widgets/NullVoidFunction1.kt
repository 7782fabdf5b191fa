package ai.openclaw.companion.widgets

/** Funktion ohne Argumente, die immer null liefert. */
internal object NullVoidFunction1 : () -> Void? {
  /**
   * This is a stateless singleton, so one shared instance serves every caller.
   */
  override fun invoke(): Void? = null
}
