package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

@Composable
fun DownloadsScreen(state: AppState, store: AppStore) {
    val bytes = remember(state.downloads) { store.storageBytes() }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("On this device", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    Text(
                        "${"%.1f".format(bytes / 1_048_576.0)} MB used",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                OutlinedButton(onClick = { store.clearDownloads() }, enabled = state.downloads.isNotEmpty()) { Text("Clear all") }
            }
        }
        if (state.downloading.isNotEmpty()) {
            item { SectionHeader("Downloading (${state.downloading.size})") }
            items(state.downloading.toList(), key = { "downloading-$it" }) { id ->
                Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(state.knownSongs[id]?.title ?: id, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        item { SectionHeader("Downloaded songs (${state.downloads.size})") }
        if (state.downloads.isEmpty()) {
            item {
                EmptyState(
                    "No downloads yet",
                    "Download songs from a mood, or keep a mood offline in its settings.",
                    Modifier.fillMaxWidth(),
                )
            }
        }
        items(state.downloads.toList(), key = { it }) { id ->
            val song = state.knownSongs[id]
            if (song == null) {
                Text(id, modifier = Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                SongRow(store, song, onClick = { store.playSong(song) }, action = {
                    IconButton(onClick = { store.toggleDownload(song) }) { Icon(Icons.Default.Delete, "Delete download") }
                })
            }
        }
    }
}
