/*
 * Draws the mood editor's save button and, on click, turns the editor's raw field states into the
 * typed arguments of AppStore.saveMood. Text fields are trimmed, blank optional text becomes null,
 * the comma-separated genres field becomes a list, and slider floats are rounded to whole numbers.
 * The button is enabled only while no save is running and the name is not blank. Its label comes
 * from SaveMoodButtonLabel, which reads the same AppState.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlin.math.roundToInt
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.api.MoodDetail
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

internal class SaveMoodButton(
    private val appState: AppState,
    private val store: AppStore,
    private val detail: MoodDetail,
    private val nameState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val genresState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val sourceState: MutableState<String>,
    private val collectionPercentState: MutableState<Float>,
    private val recommendationsState: MutableState<Float>,
    private val rotationPlaysState: MutableState<Float>,
    private val hoursState: MutableState<String>,
    private val mood: Mood,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Genres example: "rock, ,jazz " splits into "rock", " " and "jazz ", which trim to
        // "rock", "" and "jazz", and the empty entry is dropped. Slider values are rounded to the
        // nearest integer, so 42.6 is sent as 43.
        FilledTonalButton(
            onClick = {
                store.saveMood(
                    detail = detail,
                    name = nameState.value.trim(),
                    description = descriptionState.value.trim().ifBlank { null },
                    genres = genresState.value.split(',').map { it.trim() }.filter { it.isNotEmpty() },
                    query = queryState.value.trim().ifBlank { null },
                    source = sourceState.value,
                    collectionPercent = collectionPercentState.value.roundToInt(),
                    recommendationCount = recommendationsState.value.roundToInt(),
                    recommendationRotationPlays = rotationPlaysState.value.roundToInt(),
                    // Keeps the mood's current interval when the field isn't a number
                    refreshHours = hoursState.value.toIntOrNull() ?: mood.refreshHours,
                )
            },
            enabled = !appState.saving && nameState.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            SaveMoodButtonLabel(appState = appState)
        }
    }
}
