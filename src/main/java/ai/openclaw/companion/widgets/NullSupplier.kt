package ai.openclaw.companion.widgets

/** Funktion ohne Argumente, die immer null liefert. */
internal object NullSupplier : () -> Void? {
  /**
   * This is a stateless singleton, so one shared instance serves every caller. Every call returns
   * null, whoever invokes it.
   */
  override fun invoke(): Void? = null
}
