/*
 * Supplies the app-bar action buttons. An Offline chip appears whenever AppState.offline is set,
 * followed by buttons for the current screen: search, downloads and settings on the mood list, or
 * mood-scoped actions on a mood's detail page. Each button only forwards to an AppStore method.
 * Every other screen gets no actions besides the chip.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore
import win.taptap.musicmanager.client.store.Screen

@Composable
fun TopActions(s: AppState, store: AppStore) {
    if (s.offline) {
        // The chip comes before the screen's own buttons on every screen. Tapping it calls
        // dismissOffline.
        TextButton(onClick = { store.dismissOffline() }) {
            Icon(Icons.Default.CloudOff, null, Modifier.size(StrataSize.IconSmall))
            Spacer(Modifier.width(6.dp))
            Text("Offline")
        }
    }
    when (s.screen) {
        Screen.Moods -> {
            IconButton(onClick = { store.openSearch() }) { Icon(Icons.Default.Search, "Search") }
            IconButton(onClick = { store.openDownloads() }) { Icon(Icons.Default.Download, "Downloads") }
            IconButton(onClick = { store.openSettings() }) { Icon(Icons.Default.Settings, "Settings") }
        }
        Screen.MoodDetail -> {
            // Passes the open mood's id so the search starts scoped to that mood. The id is null
            // when no mood is selected.
            IconButton(onClick = { store.openSearch(s.selectedMood?.mood?.id) }) { Icon(Icons.Default.Search, "Search for this mood") }
            // Discover and swap are disabled while their own flag is set, so neither can be
            // started a second time before the running one ends.
            IconButton(onClick = { store.refreshRecommendations() }, enabled = !s.discovering) { Icon(Icons.Default.AutoAwesome, "Discover") }
            IconButton(onClick = { store.rotateRecommendations() }, enabled = !s.rotatingPicks) { Icon(Icons.Default.Shuffle, "Swap picks") }
            IconButton(onClick = { store.openMoodSettings() }) { Icon(Icons.Default.Tune, "Configure mood") }
        }
        else -> {}
    }
}

