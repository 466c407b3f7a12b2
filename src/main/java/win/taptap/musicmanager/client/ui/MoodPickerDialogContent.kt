/*
 * Renders the body of a mood picker as one column: a title, a scrolling list of moods, and a
 * cancel button. The constructor captures the moods, the current mood id and two callbacks, and
 * invoking the instance emits the UI. Tapping a row passes that mood to onSelect, and Cancel calls
 * onDismiss.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.api.Mood

internal class MoodPickerDialogContent(
    private val moods: List<Mood>,
    private val onSelect: (Mood) -> Unit,
    private val currentMoodId: String?,
    private val onDismiss: () -> Unit,
) {
    /**
     * Pick a mood to add the current track to.
     */
    @Composable
    operator fun invoke() {
        Column {
            Text(
                "Add to mood",
                modifier = Modifier.padding(20.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            HorizontalDivider()
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                // Rows are keyed by mood id so they keep their identity when the list changes,
                // which means ids must be unique because LazyColumn rejects duplicate keys. The
                // row whose id equals currentMoodId is drawn bold to mark the current mood.
                items(moods, key = { it.id }) { mood ->
                    Text(
                        text = mood.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(mood) }
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        fontWeight = if (mood.id == currentMoodId) FontWeight.Bold else FontWeight.Normal,
                    )
                }
                // Placeholder row when there are no moods to choose from
                if (moods.isEmpty()) {
                    // This row is added only when moods is empty, so the list never appears blank,
                    // and it has no key or click handler.
                    item {
                        Text("No moods yet", modifier = Modifier.padding(20.dp))
                    }
                }
            }
            HorizontalDivider()
            // Alignment.End comes from the enclosing Column scope and pushes the button to the end
            // edge.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.End).padding(8.dp),
            ) {
                Text("Cancel")
            }
        }
    }
}
