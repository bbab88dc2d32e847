/*
 * Shows a modal bottom sheet for choosing a sleep timer, with four fixed minute options and, while
 * a timer is running, a red cancel button. The composable holds no timer or visibility state of
 * its own. It reports taps through onSelect, onCancel and onDismiss, and reads currentRemaining
 * only to decide whether cancel is shown. The caller therefore owns the timer and must stop
 * composing the sheet to close it.
 */
package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimerBottomSheet(
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit,
    onCancel: () -> Unit,
    currentRemaining: Long,
    contentColor: Color = Color.White,
    containerColor: Color = Color(0xFF1A1A1A)
) {
    // Skipping the partially expanded state opens the sheet straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Swipe-down, scrim taps and back presses route to onDismiss; nothing here hides the sheet, so
    // that callback must.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = containerColor,
        contentColor = contentColor,
        dragHandle = { BottomSheetDefaults.DragHandle(color = contentColor.copy(alpha = 0.2f)) }
    ) {
        // The two padding modifiers stack, giving 24dp on three sides and 56dp at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "睡眠定时",
                modifier = Modifier.padding(bottom = 24.dp),
                color = contentColor,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            
            // Values are minutes and reach onSelect unchanged; tapping the second row sends 30.
            val options = listOf(15, 30, 45, 60)
            options.forEach { min ->
                ListItem(
                    headlineContent = { Text("$min 分钟后停止播放", color = contentColor) },
                    leadingContent = { Icon(Icons.Default.Timer, null, tint = contentColor) },
                    modifier = Modifier.clickable { onSelect(min) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
            }
            // Only a positive remaining value shows cancel; zero or less hides it.
            if (currentRemaining > 0) {
                Spacer(Modifier.height(8.dp))
                // Cancel calls onCancel alone and leaves the sheet open unless the caller closes
                // it.
                TextButton(
                    onClick = onCancel, 
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.Red),
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) { 
                    Text("取消定时") 
                }
            }
        }
    }
}
