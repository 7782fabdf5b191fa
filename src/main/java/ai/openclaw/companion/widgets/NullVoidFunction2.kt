package ai.openclaw.companion.widgets

/** Funktion ohne Argumente, die immer null liefert. */
internal object NullVoidFunction2 : () -> Void? {
  /**
   * This is a stateless singleton. Every call returns null, whoever invokes it.
   */
  override fun invoke(): Void? = null
}
