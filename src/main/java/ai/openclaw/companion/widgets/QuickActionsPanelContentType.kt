/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed list of quick
 * actions.
 */
package ai.openclaw.companion.widgets

private class QuickActionsPanelContentType(
    val items: List<QuickAction>,
    val contentType: (QuickAction) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
