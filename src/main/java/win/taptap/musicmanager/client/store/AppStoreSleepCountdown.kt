package win.taptap.musicmanager.client.store

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/** Counts down one second at a time, then ends the sleep timer once it reaches zero. */
internal suspend fun AppStore.runSleepCountdown(
        scope: CoroutineScope,
        remaining: Ref.LongRef,
    ) {
        // remaining is shared through a Ref, so other code may change the count between ticks.
        while (scope.isActive && remaining.element > 0) {
            delay(1_000)
            remaining.element = remaining.element - 1
            val value = remaining.element.coerceAtLeast(0)
            // Zero is published as null, e.g. going from 1 to 0 clears sleepTimerRemainingSeconds.
            _state.update { it.copy(sleepTimerRemainingSeconds = if (value > 0) value else null) }
        }
        // A cancelled scope returns here without ending the sleep timer.
        if (!scope.isActive) return
        // Time's up: end the sleep timer.
        endSleepTimer()
    }
