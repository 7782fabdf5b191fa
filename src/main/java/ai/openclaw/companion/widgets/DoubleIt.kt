/*
 * Returns twice its Int argument, so 5 gives 10, and overflow wraps.
 */
package ai.openclaw.companion.widgets

object DoubleIt : (Int) -> Int {
    override fun invoke(it: Int): Int {
        return it * 2
    }
}
