package ai.openclaw.companion.widgets

object DefaultItemKey : (Any?) -> Any? {
    /**
     * Every item maps to null, whatever its value.
     */
    override fun invoke(p0: Any?): Nothing? {
        return null
    }
}
