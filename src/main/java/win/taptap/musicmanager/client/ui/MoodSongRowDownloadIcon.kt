/*
 * Draws a song row's download icon, choosing its image, accessibility label and tint from one
 * flag.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun MoodSongRowDownloadIcon(downloaded: Boolean) {
    // The three choices must agree: downloaded=true gives the DownloadDone image, the label
    // "Delete download" and the primary tint.
    Icon(
        imageVector = if (downloaded) Icons.Rounded.DownloadDone else Icons.Rounded.Download,
        contentDescription = if (downloaded) "Delete download" else "Download for offline",
        tint = if (downloaded) {
            MaterialTheme.colorScheme.primary
        } else {
            // Undownloaded rows use the muted variant colour.
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
}
