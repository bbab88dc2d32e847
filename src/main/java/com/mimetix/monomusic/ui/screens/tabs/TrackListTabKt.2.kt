package com.mimetix.monomusic.ui.screens.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimetix.monomusic.data.SortOption
import com.mimetix.monomusic.ui.LibraryViewModel

// Whether the sort dropdown menu is open.
private var MutableState<Boolean>.isMenuOpen: Boolean
    get() = value
    set(value) { this.value = value }

@Composable
private fun SortLabel(textColor: Color, currentSort: State<SortOption>) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decorative icon with no description, because the text beside it carries the meaning.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Sort,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = when (readSortOption(currentSort)) {
                SortOption.DATE_ADDED -> "时间"
                SortOption.TITLE -> "歌名"
                SortOption.ARTIST -> "歌手"
            },
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun ColumnScope.SortMenuItems(
    viewModel: LibraryViewModel,
    currentSort: State<SortOption>,
    textColor: Color,
    menuExpanded: MutableState<Boolean>
) {
    // List order sets menu order. Each SortOption should appear once.
    val items = listOf(
        Triple(SortOption.DATE_ADDED, "按添加时间", Icons.Default.AccessTime),
        Triple(SortOption.TITLE, "按歌曲名称", Icons.Default.SortByAlpha),
        Triple(SortOption.ARTIST, "按歌手姓名", Icons.Default.Person)
    )
    // A row is highlighted only when its option equals the current sort, so a duplicate entry
    // would highlight twice.
    items.forEach { (option, label, icon) ->
        val isSelected = readSortOption(currentSort) == option
        // Keyed on viewModel and option so each row keeps the same click handler across
        // recompositions. A change to either key builds a new handler. The handler applies the
        // sort first, then closes the menu.
        val clickHandler = remember(viewModel, option) {
            { viewModel.setSortOption(option); menuExpanded.isMenuOpen = false }
        }
        DropdownMenuItem(
            text = {
                val titleColor = if (isSelected) MaterialTheme.colorScheme.primary else textColor
                Text(
                    text = label,
                    color = titleColor,
                    fontSize = 14.sp
                )
            },
            onClick = clickHandler,
            leadingIcon = {
                val tintColor = if (isSelected) MaterialTheme.colorScheme.primary else textColor.copy(alpha = 0.6f)
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = tintColor
                )
            },
            trailingIcon = {
                if (isSelected) {
                    // Only the selected row shows a check. Other rows leave the trailing slot
                    // empty.
                    Icon(Icons.Default.Check, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                }
            }
        )
    }
}
