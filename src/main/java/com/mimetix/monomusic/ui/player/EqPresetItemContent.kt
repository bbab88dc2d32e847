/*
 * Draws one equalizer preset as a clickable rounded chip in an indexed list. Each instance holds
 * the full name list, the selected display index, and the shared view model and scope. Invoking it
 * with an index looks up the name, styles the chip by selection and passes the text to
 * EqPresetLabel. Clicks run an EqPresetSelectAction.
 */
package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mimetix.monomusic.ui.PlayerViewModel
import kotlinx.coroutines.CoroutineScope

internal class EqPresetItemContent(
    private val items: List<String>,
    private val presetDisplayIndex: Int,
    private val playerViewModel: PlayerViewModel,
    private val coroutineScope: CoroutineScope,
    private val contentColor: Color,
    private val eqEnabledDelegate: State<Boolean>
) {
    @Composable
    operator fun invoke(
        index: Int
    ) {
        val name = items[index]
        // Selection compares display indices, so presetDisplayIndex must use the same numbering as
        // items.
        val isSelected = index == presetDisplayIndex

        // The click action is cached per index, view model and scope, so it is rebuilt only when
        // one of these changes.
        val onClick = remember(index, playerViewModel, coroutineScope) {
            EqPresetSelectAction(index, playerViewModel, coroutineScope)
        }

        // Reading the state here makes the chip recompose and switch clickability when the
        // equalizer is turned on or off.
        val eqEnabled = eqEnabledDelegate.value
        val containerColor =
            if (isSelected) contentColor.copy(alpha = 0.15f) else Color.Transparent
        val itemContentColor =
            if (isSelected) {
                MaterialTheme.colorScheme.primary
            } else {
                contentColor.copy(alpha = 0.7f)
            }
        val borderWidth = 0.5.dp
        val borderColor =
            if (isSelected) {
                MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
            } else {
                contentColor.copy(alpha = 0.12f)
            }

        Surface(
            onClick = onClick,
            enabled = eqEnabled,
            shape = RoundedCornerShape(12.dp),
            color = containerColor,
            contentColor = itemContentColor,
            border = BorderStroke(
                borderWidth,
                borderColor
            )
        ) {
            EqPresetLabel(isSelected, name)()
        }
    }


}
