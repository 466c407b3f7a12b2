package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Overflow menu content for the player bar: one item that swaps the open menu for the picker.
 */
private class PlayerBarMoreMenuContent(
    private val moreMenu: MutableState<Boolean>,
    private val picker: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        DropdownMenuItem(
            text = `ComposableSingletons$PlayerBarKt`.INSTANCE.`getLambda$2017451475$composeApp_debug`(),
            onClick = remember {
                {
                    // The menu is closed and the picker opened in one click, so both are never
                    // shown together.
                    moreMenu.value = false
                    picker.value = true
                }
            },
            leadingIcon = `ComposableSingletons$PlayerBarKt`.INSTANCE.`getLambda$_395794320$composeApp_debug`(),
        )
    }
}
