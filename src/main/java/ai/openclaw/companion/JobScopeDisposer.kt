package ai.openclaw.companion

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

/** Cancels the job and its scope when the effect is disposed. */
class JobScopeDisposer(private val job: Job, private val scope: CoroutineScope) : DisposableEffectResult {
  override fun dispose() {
    // Cancelling the scope also stops any other coroutines it launched besides this job.
    job.cancel()
    scope.cancel()
  }
}
