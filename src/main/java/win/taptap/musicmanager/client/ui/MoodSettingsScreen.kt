package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore
import win.taptap.musicmanager.client.store.sourceLabel

@Composable
fun MoodSettingsScreen(state: AppState, store: AppStore) {
    val detail = state.selectedMood
    if (detail == null) {
        EmptyState("Mood not available", "It may have been deleted, or the server is offline.")
        return
    }
    val mood = detail.mood
    val name = remember(mood.id) { mutableStateOf(mood.name) }
    val description = remember(mood.id) { mutableStateOf(mood.description.orEmpty()) }
    val genres = remember(mood.id) { mutableStateOf(mood.genres.joinToString(", ")) }
    val query = remember(mood.id) { mutableStateOf(mood.query.orEmpty()) }
    val source = remember(mood.id) { mutableStateOf(mood.source) }
    val collectionPercent = remember(mood.id) { mutableStateOf(mood.collectionPercent.toFloat()) }
    val recommendations = remember(mood.id) { mutableStateOf(mood.recommendationCount.toFloat()) }
    val rotationPlays = remember(mood.id) { mutableStateOf(mood.recommendationRotationPlays.toFloat()) }
    val hours = remember(mood.id) { mutableStateOf(mood.refreshHours.toString()) }
    val confirmDelete = remember(mood.id) { mutableStateOf(false) }
    var sourceMenu by remember { mutableStateOf(false) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Text("Edit ${mood.name}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold) }
        item { EditField(name, "Name") }
        item { EditField(description, "Description") }
        item { EditField(genres, "Genres · comma separated") }
        item { EditField(query, "Seed search") }
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Download source", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Box {
                    OutlinedButton(onClick = { sourceMenu = true }) { Text(sourceLabel(source.value)) }
                    DropdownMenu(expanded = sourceMenu, onDismissRequest = { sourceMenu = false }) {
                        SourceProviders.forEach {
                            DropdownMenuItem(
                                text = { Text(it.label) },
                                onClick = { source.value = it.id; sourceMenu = false; store.setMoodSource(mood.id, it.id) },
                                leadingIcon = { if (it.id == source.value) Icon(Icons.Default.Check, null) },
                            )
                        }
                    }
                }
            }
        }
        item {
            EditSlider(
                "Collection share: ${collectionPercent.value.roundToInt()}% · ${100 - collectionPercent.value.roundToInt()}% recommendations",
                collectionPercent, 0f..100f, 9,
            )
        }
        item { EditSlider("Active recommendations: ${recommendations.value.roundToInt()}", recommendations, 0f..30f, 29) }
        item { EditSlider("Plays before a pick rotates: ${rotationPlays.value.roundToInt()}", rotationPlays, 1f..10f, 8) }
        item { EditField(hours, "Recommendation cycle hours") }
        item { SaveMoodButton(state, store, detail, name, description, genres, query, source, collectionPercent, recommendations, rotationPlays, hours, mood)(this) }
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Keep offline", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                Switch(checked = mood.id in state.offlineMoods, onCheckedChange = { store.setMoodOffline(mood.id, it) })
            }
        }
        item { DeleteMoodSection(confirmDelete)(this) }
    }
    if (confirmDelete.value) AlertDialog(
        onDismissRequest = { confirmDelete.value = false },
        confirmButton = {
            TextButton(onClick = { confirmDelete.value = false; store.deleteMood(mood.id) }) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") } },
        title = { Text("Delete ${mood.name}?") },
        text = { Text("This can't be undone.") },
    )
}

@Composable
private fun EditField(value: MutableState<String>, label: String) {
    OutlinedTextField(value.value, { value.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}

@Composable
private fun EditSlider(label: String, value: MutableState<Float>, range: ClosedFloatingPointRange<Float>, steps: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, style = MaterialTheme.typography.bodySmall)
        Slider(value = value.value, onValueChange = { value.value = it }, valueRange = range, steps = steps)
    }
}
