package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.api.DownloadStatus
import win.taptap.musicmanager.client.api.SearchResult
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore
import win.taptap.musicmanager.client.store.downloadKey
import win.taptap.musicmanager.client.store.sourceLabel

@Composable
fun SearchScreen(state: AppState, store: AppStore) {
    var moodMenu by remember { mutableStateOf(false) }
    var url by remember { mutableStateOf("") }
    val target = state.moods.firstOrNull { it.id == state.searchTargetMoodId }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Add songs to", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Box {
                    OutlinedButton(onClick = { moodMenu = true }) { Text(target?.name ?: "Choose a mood") }
                    DropdownMenu(expanded = moodMenu, onDismissRequest = { moodMenu = false }) {
                        state.moods.forEach { mood ->
                            DropdownMenuItem(
                                text = { Text(mood.name) },
                                onClick = { store.selectSearchMood(mood.id); moodMenu = false },
                                leadingIcon = { if (mood.id == state.searchTargetMoodId) Icon(Icons.Default.Check, null) },
                            )
                        }
                    }
                }
            }
        }
        item {
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = { store.setSearchQuery(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Search songs") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = { if (state.searching) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) },
                singleLine = true,
            )
        }
        if (state.searchResults.isEmpty() && state.searchQuery.isNotBlank() && !state.searching) {
            item { Text("No results.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(state.searchResults, key = { downloadKey(it.source, it.externalId) }) { result ->
            SearchResultRow(result, state.searchDownloads[downloadKey(result.source, result.externalId)], store)
        }
        item { SectionHeader("Add by URL") }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(url, { url = it }, Modifier.weight(1f), label = { Text("Song URL") }, singleLine = true)
                Spacer(Modifier.width(8.dp))
                Button(onClick = { store.addByUrl(url) }, enabled = url.isNotBlank() && target != null) { Text("Add URL") }
            }
        }
    }
}

@Composable
private fun SearchResultRow(result: SearchResult, download: DownloadStatus?, store: AppStore) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        RemoteImage(store, result.thumbnail, Modifier.size(48.dp))
        Column(Modifier.weight(1f)) {
            Text(result.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                listOfNotNull(result.artist, result.album, result.duration?.let { formatDuration(it) }, sourceLabel(result.source)).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (download != null) {
                val failed = download.state == "failed"
                Text(
                    when {
                        failed -> download.error ?: "Download failed"
                        download.active -> "Downloading…"
                        else -> "Added"
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
            }
        }
        TextButton(onClick = { store.addSearchResult(result) }, enabled = download?.active != true) { Text("Add") }
    }
}
