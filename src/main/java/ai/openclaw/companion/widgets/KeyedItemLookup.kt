/*
 * Looks up items[index] and applies key to it, so an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package ai.openclaw.companion.widgets

// Maps a list index to the key of the item at that index.
class KeyedItemLookup(val key: (Any?) -> Any?, val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
