package ai.openclaw.companion.widgets

/** Pure, JVM-testable helpers for the configurable widget actions. No Android
 * imports: storage-format encode/decode plus the small ordering primitives
 * (toggle/move). */
object QuickActionsLogic {
  /** The canonical storage format — comma-separated ids, in order. */
  fun encode(actions: List<QuickAction>): String = actions.joinToString(",") { it.id }

  /**
   * Parse a stored value back into actions. Unknown ids are dropped, duplicates
   * collapsed, and a blank/garbage value falls back to `DEFAULT_ORDER`.
   */
  fun decode(value: String?): List<QuickAction> {
    val parsed =
      value
        .orEmpty()
        .split(',')
        .mapNotNull { QuickAction.fromId(it.trim()) }
        .distinct()
    // An empty list encodes to "", which decodes back to DEFAULT_ORDER, not to an empty list.
    return parsed.ifEmpty { QuickAction.DEFAULT_ORDER }
  }

  /** Add when absent (appended), remove when present. */
  fun toggle(
    current: List<QuickAction>,
    action: QuickAction,
  ): List<QuickAction> = if (action in current) current - action else current + action

  /** Move one step up (-1) / down (+1). Out-of-range moves are a silent no-op. */
  fun move(
    current: List<QuickAction>,
    action: QuickAction,
    direction: Int,
  ): List<QuickAction> {
    val index = current.indexOf(action)
    if (index < 0) return current
    // Larger directions still move one slot; a move past either end returns the same list.
    val step = direction.coerceIn(-1, 1)
    if (step == 0) return current
    val target = (index + step).coerceIn(0, current.lastIndex)
    if (target == index) return current
    val mutable = current.toMutableList()
    // Removal then reinsertion swaps neighbours, e.g. [A, B, C] moving B by +1 gives [A, C, B].
    mutable.add(target, mutable.removeAt(index))
    return mutable
  }

  /** Whether `current` is exactly the default order. */
  fun isDefault(current: List<QuickAction>): Boolean = current == QuickAction.DEFAULT_ORDER
}
