/*
 * Lays out the settings as one LazyColumn of rows. Each row reads a SettingsManager StateFlow
 * through collectAsState and writes changes straight back through its setter, so it redraws once
 * the stored value changes. Small private composables do the layout: switch rows toggle on tap,
 * choice rows open a dropdown over an enum's entries, and slider rows keep the drag value locally
 * and write only when it is released. Remote sources are listed per type and edited in one dialog
 * driven by editingSource; saving chooses between add and update by whether the source's id is
 * already in its list. Blacklisted songs and excluded folders are listed with buttons to restore
 * or remove them.
 */
package com.mimetix.monomusic.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimetix.monomusic.data.subsonic.SubsonicManager
import com.mimetix.monomusic.player.PcmBitDepth
import com.mimetix.monomusic.ui.LibraryViewModel
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.utils.RemoteSource
import com.mimetix.monomusic.utils.SettingsManager
import com.mimetix.monomusic.utils.SubsonicSource
import com.mimetix.monomusic.utils.WebDavSource
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * ARGB literals written as Long and narrowed with toInt(), which keeps the low 32 bits. These are
 * the same Int values the picker below compares with accentColor and passes to setAccentColor.
 */
private val AccentColors = listOf(
    0xFF2ECC71, 0xFF1DB954, 0xFF3498DB, 0xFF9B59B6, 0xFFE91E63, 0xFFE74C3C, 0xFFF39C12, 0xFF1ABC9C
).map { it.toInt() }

/**
 * Every setting SettingsManager keeps, in plain rows: remote sources, appearance, playback,
 * library scan and the update check.
 */
@Composable
fun SettingsScreen(musicViewModel: MusicViewModel, libraryViewModel: LibraryViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Every value below is collected from a flow, so any change made through SettingsManager, here
    // or elsewhere, redraws the matching row.
    val webDavEnabled by SettingsManager.webDavEnabled.collectAsState()
    val webDavSources by SettingsManager.webDavSources.collectAsState()
    val subsonicEnabled by SettingsManager.subsonicEnabled.collectAsState()
    val subsonicSources by SettingsManager.subsonicSources.collectAsState()
    val themeMode by SettingsManager.themeMode.collectAsState()
    val accentColor by SettingsManager.accentColor.collectAsState()
    val blurIntensity by SettingsManager.blurIntensity.collectAsState()
    val playerLayout by SettingsManager.playerLayout.collectAsState()
    val classicSubView by SettingsManager.classicSubView.collectAsState()
    val immersiveSideMode by SettingsManager.immersiveSideMode.collectAsState()
    val playerFollowTheme by SettingsManager.playerFollowTheme.collectAsState()
    val immersiveStatusBar by SettingsManager.immersiveStatusBar.collectAsState()
    val recommendationCount by SettingsManager.recommendationCount.collectAsState()
    val recommendStyle by SettingsManager.exploreRecommendStyle.collectAsState()
    val lyricsAlignment by SettingsManager.lyricsAlignment.collectAsState()
    val miniLyricsFontSize by SettingsManager.miniLyricsFontSize.collectAsState()
    val coverBreathing by SettingsManager.coverBreathing.collectAsState()
    val fadeEnabled by SettingsManager.fadeEnabled.collectAsState()
    val autoPlay by SettingsManager.autoPlayEnabled.collectAsState()
    val startInPlayer by SettingsManager.startInPlayer.collectAsState()
    val cacheLimit by SettingsManager.cacheLimit.collectAsState()
    val autoCache by SettingsManager.autoCacheEnabled.collectAsState()
    val dsdBitDepth by SettingsManager.dsdOutputBitDepth.collectAsState()
    val scanFilter by SettingsManager.scanFilterEnabled.collectAsState()
    val minScanDuration by SettingsManager.minScanDuration.collectAsState()
    val minScanSize by SettingsManager.minScanSize.collectAsState()
    val excludedFolders by SettingsManager.excludedFolders.collectAsState()
    val webDavScanDepth by SettingsManager.webDavScanDepth.collectAsState()
    val webDavParseConcurrency by SettingsManager.webDavParseConcurrency.collectAsState()
    val blacklistedSongs by libraryViewModel.blacklistedSongs.collectAsState()

    // The source being edited: a new or existing WebDAV / Subsonic entry.
    var editingSource by remember { mutableStateOf<RemoteSource?>(null) }
    // Kept as a State object so it can be handed to SubsonicPingTest. While it is true, further
    // test taps are ignored, so tests on different sources cannot overlap.
    val isTestingSubsonic = remember { mutableStateOf(false) }
    // Text of the add-folder field, cleared after a successful add.
    var newExcludedFolder by remember { mutableStateOf("") }

    // The bottom padding lets the last rows scroll clear of whatever overlays the bottom of the
    // screen.
    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 160.dp)
    ) {
        item {
            Text(
                "设置",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(20.dp)
            )
        }

        // ── 远程音源 ──
        item { SectionHeader("远程音源") }
        // The switch for the whole WebDAV type sits apart from each source's own enable switch in
        // SourceRow.
        item { SwitchRow("WebDAV", webDavEnabled) { SettingsManager.setWebDavEnabled(it) } }
        // One keyed item per source. Keys must be unique across the whole LazyColumn, so each list
        // puts its own prefix before the id, and WebDAV and Subsonic sources with equal ids cannot
        // collide.
        webDavSources.forEach { source ->
            item(key = "webdav_${source.id}") {
                SourceRow(
                    source = source,
                    onEnabledChange = { SettingsManager.setWebDavSourceEnabled(source.id, it) },
                    onEdit = { editingSource = source },
                    onRemove = { SettingsManager.removeWebDavSource(source.id) },
                    onTest = {
                        libraryViewModel.testWebDavConnection(source.url, source.user, source.pass) { _, message ->
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }
        }
        item {
            // Opens the edit dialog on a blank WebDavSource. Its id is not yet in webDavSources,
            // so saving it adds it rather than updating.
            TextButton(onClick = { editingSource = WebDavSource(name = "", url = "", user = "", pass = "") }) {
                Text("添加 WebDAV 音源")
            }
        }
        item { SwitchRow("Subsonic", subsonicEnabled) { SettingsManager.setSubsonicEnabled(it) } }
        subsonicSources.forEach { source ->
            item(key = "subsonic_${source.id}") {
                SourceRow(
                    source = source,
                    onEnabledChange = { SettingsManager.setSubsonicSourceEnabled(source.id, it) },
                    onEdit = { editingSource = source },
                    onRemove = { SettingsManager.removeSubsonicSource(source.id) },
                    onTest = {
                        if (!isTestingSubsonic.value) {
                            isTestingSubsonic.value = true
                            // The ping runs in the screen's coroutine scope, so it is cancelled if
                            // the settings screen leaves composition.
                            scope.launch {
                                SubsonicPingTest(SubsonicManager.getService(source), isTestingSubsonic, context).run()
                            }
                        }
                    }
                )
            }
        }
        item {
            // Same as the WebDAV add button, but the dialog's title and the save path follow the
            // SubsonicSource type.
            TextButton(onClick = { editingSource = SubsonicSource(name = "", url = "", user = "", pass = "") }) {
                Text("添加 Subsonic 音源")
            }
        }

        // ── 外观 ──
        item { SectionHeader("外观") }
        item {
            // Each when over an enum has no else branch, so a new enum constant stops compilation
            // until it gets a label here.
            ChoiceRow("主题模式", themeMode, SettingsManager.ThemeMode.entries, {
                when (it) {
                    SettingsManager.ThemeMode.SYSTEM -> "跟随系统"
                    SettingsManager.ThemeMode.LIGHT -> "浅色"
                    SettingsManager.ThemeMode.DARK -> "深色"
                }
            }) { SettingsManager.setThemeMode(it) }
        }
        item {
            Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                Text("主题色", color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp)
                Spacer(modifier = Modifier.height(8.dp))
                Row {
                    // The selected colour is marked by a 3 dp ring; all the other swatches get a 0
                    // dp border. Tapping a swatch stores its Int value.
                    AccentColors.forEach { color ->
                        Box(
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .size(28.dp)
                                .background(Color(color), CircleShape)
                                .border(
                                    if (color == accentColor) 3.dp else 0.dp,
                                    MaterialTheme.colorScheme.onBackground,
                                    CircleShape
                                )
                                .clickable { SettingsManager.setAccentColor(color) }
                        )
                    }
                }
            }
        }
        item {
            // Zero steps makes the slider continuous. The label is a rounded percentage, for
            // example 0.456 shows as "46%".
            SliderRow("背景模糊强度", "${(blurIntensity * 100).roundToInt()}%", blurIntensity, 0f..1f, 0) {
                SettingsManager.setBlurIntensity(it)
            }
        }
        item {
            ChoiceRow("播放界面布局", playerLayout, SettingsManager.PlayerLayout.entries, {
                when (it) {
                    SettingsManager.PlayerLayout.CLASSIC -> "经典"
                    SettingsManager.PlayerLayout.IMMERSIVE -> "沉浸"
                }
            }) { SettingsManager.setPlayerLayout(it) }
        }
        item {
            // VISUALIZER also turns the visualizer on; any other view turns it off.
            ChoiceRow("经典界面副视图", classicSubView, SettingsManager.ClassicSubView.entries, {
                when (it) {
                    SettingsManager.ClassicSubView.OFF -> "无"
                    SettingsManager.ClassicSubView.VISUALIZER -> "频谱"
                    SettingsManager.ClassicSubView.LYRICS -> "歌词"
                }
            }) { SettingsManager.setClassicSubView(it) }
        }
        item {
            ChoiceRow("沉浸界面侧栏", immersiveSideMode, SettingsManager.ImmersiveSideMode.entries, {
                when (it) {
                    SettingsManager.ImmersiveSideMode.ALBUM -> "同专辑歌曲"
                    SettingsManager.ImmersiveSideMode.LYRICS -> "歌词"
                }
            }) { SettingsManager.setImmersiveSideMode(it) }
        }
        item { SwitchRow("播放界面跟随主题", playerFollowTheme) { SettingsManager.setPlayerFollowTheme(it) } }
        item { SwitchRow("沉浸式状态栏", immersiveStatusBar) { SettingsManager.setImmersiveStatusBar(it) } }
        item {
            // With 18 steps over 1 to 20 the slider stops at 20 positions one apart; roundToInt
            // absorbs float error, so 7.0001 is stored as 7.
            SliderRow("发现页推荐数量", "$recommendationCount", recommendationCount.toFloat(), 1f..20f, 18) {
                SettingsManager.setRecommendationCount(it.roundToInt())
            }
        }
        item {
            ChoiceRow("发现页推荐样式", recommendStyle, SettingsManager.RecommendStyle.entries, {
                when (it) {
                    SettingsManager.RecommendStyle.STACK -> "堆叠"
                    SettingsManager.RecommendStyle.CAROUSEL -> "封面流"
                }
            }) { SettingsManager.setExploreRecommendStyle(it) }
        }
        item {
            ChoiceRow("歌词对齐", lyricsAlignment, SettingsManager.LyricsAlignment.entries, {
                when (it) {
                    SettingsManager.LyricsAlignment.LEFT -> "左对齐"
                    SettingsManager.LyricsAlignment.CENTER -> "居中"
                }
            }) { SettingsManager.setLyricsAlignment(it) }
        }
        item {
            // With 11 steps over 12 to 24 sp the stops are whole sizes. The value is rounded
            // before saving, so 15.6 is stored as 16.0.
            SliderRow("迷你歌词字号", "${miniLyricsFontSize.roundToInt()}sp", miniLyricsFontSize, 12f..24f, 11) {
                SettingsManager.setMiniLyricsFontSize(it.roundToInt().toFloat())
            }
        }
        item { SwitchRow("封面呼吸效果", coverBreathing) { SettingsManager.setCoverBreathing(it) } }

        // ── 播放 ──
        item { SectionHeader("播放") }
        item { SwitchRow("淡入淡出", fadeEnabled) { SettingsManager.setFadeEnabled(it) } }
        item { SwitchRow("启动时自动播放", autoPlay) { SettingsManager.setAutoPlayEnabled(it) } }
        item { SwitchRow("启动时进入播放界面", startInPlayer) { SettingsManager.setStartInPlayer(it) } }
        item {
            // With 18 steps over 500 to 10000 there are 20 stops, 500 MB apart. The setter snaps
            // to a multiple of 500, for example 2499.7 becomes round(4.9994) × 500 = 2500.
            SliderRow("缓存上限", "$cacheLimit MB", cacheLimit.toFloat(), 500f..10000f, 18) {
                SettingsManager.setCacheLimit((it / 500f).roundToInt() * 500L)
            }
        }
        item { SwitchRow("自动缓存", autoCache) { SettingsManager.setAutoCacheEnabled(it) } }
        item {
            ChoiceRow("DSD 输出位深", dsdBitDepth, PcmBitDepth.entries, {
                when (it) {
                    PcmBitDepth.AUTO -> "自动"
                    PcmBitDepth.PCM_16BIT -> "16 bit"
                    PcmBitDepth.PCM_24BIT -> "24 bit"
                    PcmBitDepth.PCM_32BIT -> "32 bit"
                    PcmBitDepth.PCM_32BIT_FLOAT -> "32 bit float"
                }
            }) { SettingsManager.setDsdOutputBitDepth(it) }
        }

        // ── 曲库扫描 ──
        item { SectionHeader("曲库扫描") }
        item { SwitchRow("过滤短音频与小文件", scanFilter) { SettingsManager.setScanFilter(it) } }
        item {
            // The stored value is in milliseconds but the slider shows seconds. With 23 steps over
            // 0 to 120 there are 25 stops 5 s apart, so 30 on the slider is stored as 30000.
            SliderRow("最短时长", "${minScanDuration / 1000} 秒", (minScanDuration / 1000).toFloat(), 0f..120f, 23) {
                SettingsManager.setMinScanDuration(it.roundToInt() * 1000L)
            }
        }
        item {
            // Shown in KB, stored in bytes. With 19 steps over 0 to 5120 there are 21 stops 256 KB
            // apart, so 1280 KB becomes round(5.0) × 256 × 1024 = 1310720 bytes.
            SliderRow("最小文件", "${minScanSize / 1024} KB", (minScanSize / 1024).toFloat(), 0f..5120f, 19) {
                SettingsManager.setMinScanSize((it / 256f).roundToInt() * 256L * 1024L)
            }
        }
        item { ListLabel("排除的文件夹") }
        // Sorted on every recomposition, so the list order is alphabetical whatever order the
        // folders are stored in.
        excludedFolders.sorted().forEach { folder ->
            item(key = "excluded_$folder") {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(folder, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { SettingsManager.removeExcludedFolder(folder) }) { Text("移除") }
                }
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = newExcludedFolder,
                    onValueChange = { newExcludedFolder = it },
                    label = { Text("文件夹路径") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                // Only a non-blank path is added, trimmed, and the field is then emptied. A blank
                // entry does nothing.
                TextButton(onClick = {
                    if (newExcludedFolder.isNotBlank()) {
                        SettingsManager.addExcludedFolder(newExcludedFolder.trim())
                        newExcludedFolder = ""
                    }
                }) { Text("添加") }
            }
        }
        item {
            // Eight steps over 1 to 10 give ten whole-number depths.
            SliderRow("WebDAV 扫描深度", "$webDavScanDepth", webDavScanDepth.toFloat(), 1f..10f, 8) {
                SettingsManager.setWebDavScanDepth(it.roundToInt())
            }
        }
        item {
            // -1 means no limit (the parser adapts its concurrency).
            SliderRow(
                "WebDAV 解析并发数",
                if (webDavParseConcurrency == -1) "不限" else "$webDavParseConcurrency",
                if (webDavParseConcurrency == -1) 0f else webDavParseConcurrency.toFloat(),
                0f..16f,
                15
            ) {
                // The slider's 0 stop stands for no limit: 0 is stored as -1, and 1 to 16 are
                // stored as they are. A stored -1 is drawn back at 0.
                val value = it.roundToInt()
                SettingsManager.setWebDavParseConcurrency(if (value == 0) -1 else value)
            }
        }
        // isManual = true marks this scan as started by the user.
        item {
            TextButton(
                onClick = { musicViewModel.refreshMusic(isManual = true) },
                modifier = Modifier.padding(horizontal = 8.dp)
            ) { Text("重新扫描曲库") }
        }
        // Blacklisted songs are hidden from the library; they are listed here to be restored.
        item { ListLabel("黑名单") }
        // Restoring sends a one-id list; the row goes away once blacklistedSongs emits again
        // without the song.
        blacklistedSongs.forEach { song ->
            item(key = "blacklisted_${song.id}") {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(song.title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { libraryViewModel.restoreSongsFromBlacklist(listOf(song.id)) }) { Text("恢复") }
                }
            }
        }

        // ── 关于 ──
        item { SectionHeader("关于") }
        // Either callback shows a toast, one for no update and one with the error text.
        item {
            TextButton(
                onClick = {
                    musicViewModel.manualCheckUpdate(
                        onNoUpdate = { Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show() },
                        onError = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
                    )
                },
                modifier = Modifier.padding(horizontal = 8.dp)
            ) { Text("检查更新") }
        }
    }

    // isNew is decided before the type switch: a source whose id is missing from its own list is
    // added, otherwise the stored entry is replaced. The copy keeps the id and the other fields
    // and changes only the four edited ones. The dialog closes after either path.
    editingSource?.let { source ->
        SourceEditDialog(
            source = source,
            onDismiss = { editingSource = null },
            onSave = { name, url, user, pass ->
                val isNew = when (source) {
                    is WebDavSource -> webDavSources.none { it.id == source.id }
                    else -> subsonicSources.none { it.id == source.id }
                }
                when (source) {
                    is WebDavSource -> {
                        val updated = source.copy(name = name, url = url, user = user, pass = pass)
                        if (isNew) SettingsManager.addWebDavSource(updated) else SettingsManager.updateWebDavSource(updated)
                    }
                    is SubsonicSource -> {
                        val updated = source.copy(name = name, url = url, user = user, pass = pass)
                        if (isNew) SettingsManager.addSubsonicSource(updated) else SettingsManager.updateSubsonicSource(updated)
                    }
                }
                editingSource = null
            }
        )
    }
}

/**
 * A faint divider followed by a section title in the primary colour.
 */
@Composable
private fun SectionHeader(title: String) {
    Column {
        HorizontalDivider(color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.08f))
        Text(
            title,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 4.dp)
        )
    }
}

/** The title above a list of entries inside a section (excluded folders, blacklist). */
@Composable
private fun ListLabel(title: String) {
    Text(
        title,
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 15.sp,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
    )
}

/**
 * Tapping anywhere on the row passes the inverse of checked; the switch itself reports through the
 * same callback.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * The value is applied when the thumb is released, so a drag writes the setting once.
 */
@Composable
private fun SliderRow(
    title: String,
    valueText: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    onValueChange: (Float) -> Unit
) {
    // Null while idle, so the slider shows the stored value; during a drag it holds the thumb
    // position instead.
    var dragging by remember { mutableStateOf<Float?>(null) }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)) {
        Row {
            Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(valueText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        // A stored value outside the range is drawn at the nearest end, because of coerceIn. On
        // release the last drag value is sent once, then the local value is cleared so the stored
        // one takes over again.
        Slider(
            value = dragging ?: value.coerceIn(range),
            onValueChange = { dragging = it },
            onValueChangeFinished = {
                dragging?.let(onValueChange)
                dragging = null
            },
            valueRange = range,
            steps = steps
        )
    }
}

@Composable
private fun <T> ChoiceRow(
    title: String,
    selected: T,
    options: List<T>,
    label: (T) -> String,
    onSelect: (T) -> Unit
) {
    // The dropdown is anchored to the Box around the current label and closes on outside tap or
    // after an option is picked.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded = true }
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Box {
            Text(label(selected), color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(label(option)) },
                        onClick = {
                            expanded = false
                            onSelect(option)
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun SourceRow(
    source: RemoteSource,
    onEnabledChange: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    onTest: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // A source with a blank name is titled by its URL instead.
                Text(source.name.ifBlank { source.url }, color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp)
                Text(source.url, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
            }
            // The per-source enable switch writes at once through onEnabledChange, without opening
            // the dialog.
            Switch(checked = source.enabled, onCheckedChange = onEnabledChange)
        }
        Row {
            TextButton(onClick = onTest) { Text("测试连接") }
            TextButton(onClick = onEdit) { Text("编辑") }
            TextButton(onClick = onRemove) { Text("删除") }
        }
    }
}

@Composable
private fun SourceEditDialog(
    source: RemoteSource,
    onDismiss: () -> Unit,
    onSave: (name: String, url: String, user: String, pass: String) -> Unit
) {
    // Keyed on source, so opening the dialog for a different source starts from that source's
    // values instead of the previous edit.
    var name by remember(source) { mutableStateOf(source.name) }
    var url by remember(source) { mutableStateOf(source.url) }
    var user by remember(source) { mutableStateOf(source.user) }
    var pass by remember(source) { mutableStateOf(source.pass) }
    // Save stays disabled while the URL is blank. Name, URL and user are trimmed on save, but the
    // password is passed exactly as typed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (source is WebDavSource) "WebDAV 音源" else "Subsonic 音源") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("名称") }, singleLine = true)
                OutlinedTextField(value = url, onValueChange = { url = it }, label = { Text("地址") }, singleLine = true)
                OutlinedTextField(value = user, onValueChange = { user = it }, label = { Text("用户名") }, singleLine = true)
                OutlinedTextField(
                    value = pass,
                    onValueChange = { pass = it },
                    label = { Text("密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                Spacer(modifier = Modifier.width(4.dp))
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(name.trim(), url.trim(), user.trim(), pass) },
                enabled = url.isNotBlank()
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
