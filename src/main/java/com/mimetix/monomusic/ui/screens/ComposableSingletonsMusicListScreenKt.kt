/*
 * Holds prebuilt composable lambdas that supply the fixed labels, titles, field placeholders and a
 * red block icon for the music list screen's playlist dialogs, so callers can pass the same
 * instances on every recomposition. Slot content that takes a RowScope is kept as plain composable
 * lambdas, while no-argument content is wrapped with composableLambdaInstance under its own group
 * key and cast back to a plain composable function type.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Every member is a val initialised once, when the object is first accessed, so each lambda keeps
 * one identity for the life of the process.
 */
internal object MusicListScreenTexts {
    /**
     * The integer is the group key handed to the runtime, so keep each distinct. False marks the
     * lambda untracked, which holds only while its body reads no changing state. The (RowScope)
     * slot lambdas are the compiler's own composable lambdas: wrapped once more, the runtime's
     * three-argument call fails the arity check on the inner one.
     */
    val `lambda$-1892522836`: @Composable (RowScope) -> Unit = @Composable {
        it: RowScope ->
        Text("取消", color = MaterialTheme.colorScheme.primary)
    }

    val `lambda$11357050`: @Composable (RowScope) -> Unit = @Composable {
        it: RowScope ->
        Text("确定")
    }

    /**
     * The cast lets the value go where a plain () -> Unit composable slot is expected, and the key
     * argument repeats the digits in the property name.
     */
    val `lambda$-1002601603` = composableLambdaInstance(-1002601603, false, @Composable {
        Text("歌单名称")
    }) as @Composable () -> Unit

    val `lambda$-1303729087` = composableLambdaInstance(-1303729087, false, @Composable {
        Text("新建歌单")
    }) as @Composable () -> Unit

    /**
     * Identical cancel and confirm labels are declared more than once below as separate vals, each
     * a distinct instance.
     */
    val `lambda$-2093957380`: @Composable (RowScope) -> Unit = @Composable {
        it: RowScope ->
        Text("取消")
    }

    val `lambda$763651067` = composableLambdaInstance(763651067, false, @Composable {
        Text("新建歌单并加入选定歌曲")
    }) as @Composable () -> Unit

    val `lambda$1064778551` = composableLambdaInstance(1064778551, false, @Composable {
        Text("歌单名称")
    }) as @Composable () -> Unit

    val `lambda$2078737204`: @Composable (RowScope) -> Unit = @Composable {
        it: RowScope ->
        Text("确定")
    }

    val `lambda$-26577226`: @Composable (RowScope) -> Unit = @Composable {
        it: RowScope ->
        Text("取消")
    }

    val `lambda$1966631164`: @Composable (RowScope) -> Unit = @Composable {
        it: RowScope ->
        Text("取消")
    }

    val `lambda$979538878`: @Composable (RowScope) -> Unit = @Composable {
        it: RowScope ->
        Text("确定")
    }

    val `lambda$-2016910953` = composableLambdaInstance(-2016910953, false, @Composable {
        Text("重命名歌单")
    }) as @Composable () -> Unit

    /**
     * This label is drawn in fixed red, whereas the first cancel label takes its colour from
     * MaterialTheme.colorScheme.primary.
     */
    val `lambda$-1085541185`: @Composable (RowScope) -> Unit = @Composable {
        it: RowScope ->
        Text("删除", color = Color.Red)
    }

    val `lambda$-98448899`: @Composable (RowScope) -> Unit = @Composable {
        it: RowScope ->
        Text("取消")
    }

    val `lambda$212976280` = composableLambdaInstance(212976280, false, @Composable {
        Text("删除歌单")
    }) as @Composable () -> Unit

    /**
     * A null content description leaves the icon unannounced by accessibility services, and its 20
     * dp size and red tint stay the same under any theme.
     */
    val `lambda$1881702794` = composableLambdaInstance(1881702794, false, @Composable {
        Icon(
            imageVector = Icons.Default.Block, contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.Red
        )
    }) as @Composable () -> Unit
}
