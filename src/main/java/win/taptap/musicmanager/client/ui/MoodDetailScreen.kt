/*
 * Renders one mood taken from AppState: a header, its linked songs, play and offline-download
 * buttons, and a list of recommended tracks that can be added, retried or rejected.
 * MoodDetailScreen only reads the state it is given, and every click in this file goes to a method
 * on AppStore. While recommendation downloads are queued or running, or recommendations are
 * counted but none have arrived, a launched effect keeps asking the store to refresh the selected
 * mood. Each refresh produces new state, and the recomposition after it recomputes whether polling
 * should continue. MoodSongRow and RecommendationRow each draw one list entry.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Download
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Play
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.RefreshCw
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.X
import kotlinx.coroutines.delay
import win.taptap.musicmanager.client.api.MoodSong
import win.taptap.musicmanager.client.api.Recommendation
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore

@Composable
fun MoodDetailScreen(state: AppState, store: AppStore) {
  val detail = state.selectedMood
  // The spinner shows only when nothing is loaded yet; if a detail is already present during a
  // load, the stale detail stays on screen and the thin progress bar further down shows the load
  // instead.
  if (state.loading && detail == null) {
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) { CircularProgressIndicator() }
    return
  }
  if (detail == null) {
    EmptyState("Mood not available", "It may have been deleted, or the server is offline.")
    return
  }
  val mood = detail.mood
  // Adds the server's count of downloading recommendations to the local entries whose download is
  // queued or downloading, e.g. 2 reported plus 1 queued entry gives 3.
  val inFlight = mood.recommendationDownloading + detail.recommendations.count { it.download?.state == "queued" || it.download?.state == "downloading" }
  // True when the server reports recommendations but the list is still empty; the "Finding tracks"
  // branch below uses the same condition.
  val initialRecsPending = mood.recommendationCount > 0 && detail.recommendations.isEmpty()
  // The loop condition reads values captured when the effect starts, so they never change inside
  // the loop. Polling stops when a refresh changes one of these keys, which cancels the effect and
  // restarts it with the counter back at zero, or when the cap is reached (60 × 5 s, about five
  // minutes for the same keys).
  LaunchedEffect(mood.id, inFlight, initialRecsPending) {
    // Poll every five seconds while downloads are in flight or the first
    // recommendation batch hasn't arrived yet, for at most 60 rounds.
    var iterations = 0
    while (inFlight > 0 || initialRecsPending) {
      if (iterations >= 60) break
      // Waiting before the first refresh keeps a fresh screen from refreshing at once.
      delay(5_000)
      store.refreshSelectedMood()
      iterations++
    }
  }
  LazyColumn(
    Modifier.fillMaxSize(),
    contentPadding = PaddingValues(20.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp)
  ) {
    item {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(104.dp).clip(RoundedCornerShape(8.dp)).background(MoodGradient(mood.name)))
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
          Text(mood.name, style = MaterialTheme.typography.headlineSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
          Spacer(Modifier.height(6.dp))
          // Falls back to the genres when there is no description, e.g. genres Jazz and Soul with
          // 12 songs gives "Jazz · Soul · 12 library songs".
          Text(
            "${mood.description ?: mood.genres.joinToString(" · ")} · ${mood.songCount} library songs",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
          )
        }
      }
    }
    item { SectionHeader("Songs in this mood (${detail.songs.size})") }
    if (detail.songs.isEmpty()) {
      item { Text("No tracks linked yet.", modifier = Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    } else {
      // Song ids are the list keys, so they must be unique within the mood.
      items(detail.songs, key = { it.song.id }) { entry ->
        MoodSongRow(entry, store, mood.id, downloaded = entry.song.id in state.downloads)
      }
    }
    item {
      Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
        Button(onClick = { store.playMood(mood.id) }) {
          Icon(Lucide.Play, null, Modifier.size(StrataSize.IconSmall))
          Spacer(Modifier.width(8.dp))
          Text("Play mood")
        }
        Spacer(Modifier.width(8.dp))
        // Always passes true; this button only requests offline, it never turns it off.
        OutlinedButton(onClick = { store.setMoodOffline(mood.id, true) }) {
          Icon(Lucide.Download, null, Modifier.size(StrataSize.IconSmall))
          Spacer(Modifier.width(8.dp))
          Text("Download ready")
        }
      }
    }
    // The item is always present and stays empty when nothing is loading.
    item { if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth()) }
    item {
      Row(verticalAlignment = Alignment.CenterVertically) {
        SectionHeader("Recommended next", Modifier.weight(1f))
        // Branch order matters. With none ready, 3 downloading and 10 total, it shows "Preparing 3
        // of 10" even though downloads are running. With 2 ready and 1 downloading, it shows "1
        // downloading".
        val label = when {
          mood.recommendationReady == 0 -> "Preparing ${mood.recommendationDownloading} of ${mood.recommendationCount}"
          mood.recommendationDownloading > 0 -> "${mood.recommendationDownloading} downloading"
          mood.recommendationReady > 0 -> "Ready to add"
          else -> "Off"
        }
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        // Refreshing is blocked while state.discovering is set, the same flag that disables the
        // row actions.
        IconButton(onClick = { store.refreshSelectedMood() }, enabled = !state.discovering) { Icon(Lucide.RefreshCw, "Refresh") }
      }
    }
    // The three cases are: nothing recommended, recommendations counted but not yet received (this
    // is when the effect above polls), and a list to show.
    if (mood.recommendationCount == 0) {
      item { Text("No recommendations yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    } else if (detail.recommendations.isEmpty()) {
      item {
        Row(verticalAlignment = Alignment.CenterVertically) {
          if (state.loading) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
          }
          Text("Finding tracks to recommend…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
      }
    } else {
      // The key joins source and external id, so the same external id can appear once for each
      // source.
      items(detail.recommendations, key = { "rec-${it.source}-${it.externalId}" }) { rec ->
        RecommendationRow(rec, state.discovering, store)
      }
    }
    item { Spacer(Modifier.height(20.dp)) }
  }
}

@Composable
private fun MoodSongRow(entry: MoodSong, store: AppStore, moodId: String, downloaded: Boolean) {
  val song = entry.song
  // Tapping the row plays the song. The trailing slot holds a download toggle and a button that
  // removes the song from this mood.
  SongRow(store, song, onClick = { store.playSong(song) }, action = {
    IconButton(onClick = { store.toggleDownload(song) }) {
      MoodSongRowDownloadIcon(downloaded)
    }
    IconButton(onClick = { store.removeSong(moodId, song.id) }) { Icon(Lucide.Trash2, "Remove from mood") }
  })
}

@Composable
private fun RecommendationRow(recommendation: Recommendation, busy: Boolean, store: AppStore) {
  // A failure on either the recommendation or its download marks the row as failed.
  val failed = recommendation.state == "failed" || recommendation.download?.state == "failed"
  Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    val libSong = recommendation.song
    // Uses the library cover when the recommendation already matches a library song, otherwise the
    // remote thumbnail.
    if (libSong != null) {
      Cover(store, libSong.id, Modifier.size(48.dp), 96)
    } else {
      RemoteImage(store, recommendation.thumbnail, Modifier.size(48.dp))
    }
    Column(Modifier.weight(1f)) {
      Text(recommendation.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
      // The duration suffix is added only when a duration exists; otherwise just the artist is
      // shown.
      Text("${recommendation.artist}${recommendation.duration?.let { " · ${formatDuration(it)}" } ?: ""}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
      Text(
        when {
          failed -> "Download failed"
          recommendation.state == "ready" -> "Ready to add"
          else -> "Downloading…"
        },
        style = MaterialTheme.typography.labelSmall,
        color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
      )
      if (failed && recommendation.error != null) Text(recommendation.error!!, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
    // A failed row offers retry in place of add. Every action identifies the row by externalId
    // alone and is disabled while discovery is busy.
    if (failed) {
      IconButton(onClick = { store.retryRecommendation(recommendation.externalId) }, enabled = !busy) { Icon(Lucide.RefreshCw, contentDescription = "Retry") }
    } else {
      IconButton(onClick = { store.addRecommendation(recommendation.externalId) }, enabled = !busy) { Icon(Lucide.Plus, "Add to library") }
    }
    IconButton(onClick = { store.rejectRecommendation(recommendation.externalId) }, enabled = !busy) { Icon(Lucide.X, "Reject") }
  }
}
