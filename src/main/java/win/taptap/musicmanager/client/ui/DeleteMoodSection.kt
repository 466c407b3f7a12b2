/*
 * Renders the end of a mood's edit list: a divider, a note on what deleting a mood does, and a
 * full-width delete button in error-container colours. The button deletes nothing itself. It only
 * sets the shared confirmDelete flag, so the holder of that state must act on it.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * confirmDelete is owned by the caller, and this class only ever writes true to it.
 */
internal class DeleteMoodSection(
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(24.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Deleting a mood removes it for everyone who can see it. Downloaded " +
                "files shared with other moods are kept.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = { confirmDelete.value = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ),
        ) {
            // The icon has a null content description because the text after it already names the
            // action.
            Icon(Icons.Rounded.Delete, null, Modifier.size(StrataSize.IconSmall))
            Spacer(Modifier.width(6.dp))
            Text("Delete mood")
        }
    }
}
