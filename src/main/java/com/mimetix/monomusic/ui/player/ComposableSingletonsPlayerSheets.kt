/*
 * Provides one shared row-scoped composable showing only the label 取消定时器 (cancel timer).
 */
package com.mimetix.monomusic.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPlayerSheetsKt {
    internal val lambda1: @Composable RowScope.() -> Unit = {
        Text("取消定时器")
    }
}
