package ai.openclaw.companion.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Hält den aktuellen [CompanionSnapshot] und veröffentlicht ihn als StateFlow.
 */
class CompanionStateHolder(initial: CompanionSnapshot = CompanionSnapshot()) {
    private val _snapshot = MutableStateFlow(initial)
    val snapshot: StateFlow<CompanionSnapshot> = _snapshot.asStateFlow()

    /**
     * Nur der State als eigener StateFlow; meldet nur echte Wechsel, nicht jede Änderung
     * an Stimmung oder Wiedergabe. Wird sofort (Eagerly) geteilt.
     */
    val state: StateFlow<CompanionState> = _snapshot
        .map { it.state }
        .distinctUntilChanged()
        .stateIn(sharingScope, SharingStarted.Eagerly, initial.state)

    /**
     * Overwrites the whole snapshot, so a concurrent update can be lost; derive from the current
     * value through update instead.
     */
    internal fun set(snapshot: CompanionSnapshot) {
        _snapshot.value = snapshot
    }

    /**
     * Atomic compare-and-set loop: transform may run several times under contention, so it must be
     * side-effect free.
     */
    internal fun update(transform: (CompanionSnapshot) -> CompanionSnapshot) {
        _snapshot.update(transform)
    }

    companion object {
        /**
         * Shared by all holders and never cancelled, so every state flow keeps collecting for the
         * process lifetime.
         */
        private val sharingScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }
}
