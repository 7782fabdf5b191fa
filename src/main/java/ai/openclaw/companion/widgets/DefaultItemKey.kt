/*
 * Key function that ignores its item and always returns null.
 */
package ai.openclaw.companion.widgets

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
