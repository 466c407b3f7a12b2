/*
 * Supplies one dropdown entry, "Add to mood…", whose click closes the more menu and opens the
 * picker by writing two shared boolean states.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class PlayerBarMoreMenuContent(
    private val moreMenu: MutableState<Boolean>,
    private val picker: MutableState<Boolean>,
) {
    @Composable
    fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        DropdownMenuItem(
            text = { Text("Add to mood…") },
            onClick = remember {
                {
                    // Both flags change in the same click, so the next recomposition sees the menu
                    // hidden and the picker shown.
                    moreMenu.value = false
                    picker.value = true
                }
            },
            leadingIcon = { Icon(AppIcons.InsertChart, contentDescription = null) },
        )
    }
}
