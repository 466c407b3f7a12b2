/*
 * Shows the user's moods from AppState as a grid of gradient cards and lets the user create a new
 * mood through a dialog. MoodsScreen only reads state and sends every action to AppStore: tapping
 * a card opens the mood, its play button plays it, and confirming the dialog calls createMood. The
 * dialog keeps its inputs as local text and slider state. It turns them into trimmed strings, a
 * genre list and whole numbers only when Create is pressed. Whether the dialog is shown is a local
 * flag in MoodsScreen, and that flag is cleared before the create request goes to the store.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import win.taptap.musicmanager.client.api.Mood
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore
import win.taptap.musicmanager.client.store.sourceLabel

@Composable
fun MoodsScreen(state: AppState, store: AppStore) {
    // Local flag for the create dialog. It is not part of AppState, so it is lost if MoodsScreen
    // leaves composition.
    var creating by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Your moods", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Text(
                    "Songs are downloaded from YouTube. Recommendations refill automatically.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Button(onClick = { creating = true }) {
                Icon(Icons.Default.Add, null, modifier = Modifier.size(StrataSize.IconSmall))
                Spacer(Modifier.width(6.dp))
                Text("New mood")
            }
        }
        // The spinner shows only on a load that has nothing to display yet. Once moods exist, a
        // reload in progress keeps showing the grid instead of blanking it.
        if (state.loading && state.moods.isEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        } else if (state.moods.isEmpty()) {
            EmptyState(
                "No moods yet",
                "Create a mood, add a few songs, and press play. The server builds and downloads the rest.",
                Modifier.fillMaxSize(),
            )
        } else {
            // Adaptive columns put as many cards in a row as fit with each at least 250dp wide, so
            // a narrow window falls back to a single column.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(250.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Keying items by mood id keeps each card's item state tied to its mood when the
                // list is reordered or refreshed.
                items(state.moods, key = { it.id }) { mood ->
                    MoodCard(mood = mood, onOpen = { store.openMood(mood.id) }, onPlay = { store.playMood(mood.id) })
                }
            }
        }
    }
    // The dialog is closed before createMood is called, so it does not stay open while the store
    // saves. The 3 passed between recommendations and hours is fixed here and is not one of the
    // dialog's inputs.
    if (creating) CreateMoodDialog(
        saving = state.saving,
        onDismiss = { creating = false },
        onCreate = { name, description, genres, query, source, collectionPercent, recommendations, hours ->
            creating = false
            store.createMood(name, description, genres, query, source, collectionPercent, recommendations, 3, hours)
        },
    )
}

/**
 * Draws one mood as a rounded card with a background built from the mood's name. A tap anywhere on
 * the card runs onOpen, while the play button runs onPlay.
 */
@Composable
private fun MoodCard(mood: Mood, onOpen: () -> Unit, onPlay: () -> Unit) {
    // clip comes before background so the gradient takes the rounded shape. clickable comes before
    // padding so the padded edge also responds to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MoodGradient(mood.name))
            .clickable(onClick = onOpen)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            mood.name,
            style = MaterialTheme.typography.titleLarge,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // A null description falls back to the genres joined with " · ", so [rock, jazz] gives
        // "rock · jazz". With no genres the join is empty and ifBlank supplies the fixed text. A
        // non-null empty description is shown as is. The fixed height keeps cards the same size
        // whether the text takes one line or two.
        Text(
            mood.description ?: mood.genres.joinToString(" · ").ifBlank { "Your private mix" },
            color = Color.White.copy(alpha = .78f),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.height(36.dp),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${mood.songCount} songs", color = Color.White.copy(alpha = .85f), style = MaterialTheme.typography.labelMedium)
            // Picks count recommendations that are ready plus those still downloading, so 4 ready
            // and 2 downloading show "6 picks". At 0, both the label and its spacer are left out.
            val picks = mood.recommendationReady + mood.recommendationDownloading
            if (picks > 0) {
                Spacer(Modifier.width(8.dp))
                Text("$picks picks", color = Color.White.copy(alpha = .85f), style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.width(8.dp))
            Text(sourceLabel(mood.source), color = Color.White.copy(alpha = .7f), style = MaterialTheme.typography.labelMedium)
            // The weighted spacer takes up the remaining width and pushes the play button to the
            // right end of the row.
            Spacer(Modifier.weight(1f))
            // Play is disabled for a mood with no songs, so onPlay can only fire when songCount is
            // above 0.
            FilledTonalButton(
                onClick = onPlay,
                enabled = mood.songCount > 0,
                colors = ButtonDefaults.filledTonalButtonColors(containerColor = Color.White.copy(alpha = .16f), contentColor = Color.White),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            ) { Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(StrataSize.IconSmall)) }
        }
    }
}

/**
 * Collects the inputs for a new mood and passes them to onCreate in this order: name, description,
 * genres, seed query, source id, collection percent, recommendation count and cycle hours.
 */
@Composable
private fun CreateMoodDialog(
    saving: Boolean,
    onDismiss: () -> Unit,
    onCreate: (String, String?, List<String>, String?, String, Int, Int, Int) -> Unit,
) {
    // All fields are remembered inside the dialog, so they start again from these defaults each
    // time the dialog re-enters composition.
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var genres by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var source by remember { mutableStateOf("deezer") }
    var sourceMenu by remember { mutableStateOf(false) }
    var collectionPercent by remember { mutableStateOf(50f) }
    var recommendations by remember { mutableStateOf(10f) }
    var hours by remember { mutableStateOf("24") }
    // Confirm converts the raw input. A blank description or query becomes null, and " rock, ,jazz
    // " becomes [rock, jazz]. Slider values are rounded to whole numbers, and hours text that is
    // not an Int, such as "" or "1.5", falls back to 24. Create is enabled only for a non-blank
    // name while no save is running, so a second create cannot start during a save.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onCreate(
                        name.trim(),
                        description.trim().ifEmpty { null },
                        genres.split(',').map(String::trim).filter(String::isNotEmpty),
                        query.trim().ifEmpty { null },
                        source,
                        collectionPercent.roundToInt(),
                        recommendations.roundToInt(),
                        hours.toIntOrNull() ?: 24,
                    )
                },
                enabled = name.isNotBlank() && !saving,
            ) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Create a mood") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true)
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("Description") },
                    singleLine = true,
                )
                OutlinedTextField(value = genres, onValueChange = { genres = it }, label = { Text("Genres · comma separated") }, singleLine = true)
                OutlinedTextField(value = query, onValueChange = { query = it }, label = { Text("Seed search") }, singleLine = true)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Download source", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Box {
                        // The button shows the label for the selected source id. Each menu item
                        // writes its own id back and closes the menu, and the check mark appears
                        // on the item whose id matches the current one.
                        OutlinedButton(onClick = { sourceMenu = true }) { Text(sourceLabel(source)) }
                        DropdownMenu(expanded = sourceMenu, onDismissRequest = { sourceMenu = false }) {
                            SourceProviders.forEach {
                                DropdownMenuItem(
                                    text = { Text(it.label) },
                                    onClick = { source = it.id; sourceMenu = false },
                                    leadingIcon = { if (it.id == source) Icon(Icons.Default.Check, null) },
                                )
                            }
                        }
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Both shares come from the same rounded value, so they always add up to 100;
                    // for example, 70 shows "70% · 30%".
                    Text(
                        "Collection share: ${collectionPercent.roundToInt()}% · ${100 - collectionPercent.roundToInt()}% recommendations",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Nine steps split 0 to 100 into 11 stops, so the value snaps to multiples of
                    // 10.
                    Slider(
                        value = collectionPercent,
                        onValueChange = { collectionPercent = it },
                        valueRange = 0f..100f,
                        steps = 9,
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Active recommendations: ${recommendations.roundToInt()}", style = MaterialTheme.typography.bodySmall)
                    // With 29 steps over 0 to 30, the slider has 31 stops, one for each whole
                    // count.
                    Slider(
                        value = recommendations,
                        onValueChange = { recommendations = it },
                        valueRange = 0f..30f,
                        steps = 29,
                    )
                }
                // This is free text that is parsed only when Create is pressed, so any entry is
                // accepted while typing.
                OutlinedTextField(
                    value = hours,
                    onValueChange = { hours = it },
                    label = { Text("Recommendation cycle hours") },
                    singleLine = true,
                )
            }
        },
    )
}
