/*
 * Holds fixed Compose content blocks for a file-access permission prompt and an advanced scan mode
 * dialog, kept as values so screens can pass them straight into content slots. The receiver types
 * decide where each block fits: the AnimatedVisibilityScope block goes inside AnimatedVisibility,
 * the RowScope blocks go into Row-based slots such as button content, and the plain blocks go into
 * title or text slots. The blocks share no state. Each one reads MaterialTheme colors when it is
 * composed, so it follows whatever theme is active.
 */
package com.mimetix.monomusic.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderSpecial
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every member is a parameterless lambda stored once, so the text and layout are fixed, and
 * callers choose only where and when to show them.
 */
internal object PermissionScreenTexts {
  // Hint shown when the permission request seems to have been skipped.
  internal val `lambda$35349680`: @Composable AnimatedVisibilityScope.() -> Unit =
      {
                  Column(
                    modifier =
                        Modifier.fillMaxWidth()
                            .padding(bottom = 24.dp)
                            .background(
                                MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f),
                                RoundedCornerShape(12.dp),
                            )
                            .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                  ) {
                    // Modifier order matters here: the 24dp bottom padding comes before the
                    // background, so that gap stays untinted, while the 16dp padding comes after
                    // it and falls inside the rounded box, which uses errorContainer at 30% alpha.
                    Text(
                        text = "似乎权限请求被跳过了",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Explains that after repeated skips the system may stop showing the prompt,
                    // and points to the manual settings option; an 18sp line height on 12sp text
                    // gives 1.5 line spacing.
                    Text(
                        text =
                            "由于 Android 系统的限制，如果多次跳过，可能无法再次自动弹出。请点击下方“手动前往设置”开启。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                    )
                  }
      }

  /**
   * Label for going to system settings manually, drawn in the primary color rather than the
   * container's default content color.
   */
  internal val `lambda$1766082660`: @Composable RowScope.() -> Unit =
      {
                  Text(
                      text = "手动前往系统设置开启",
                      color = MaterialTheme.colorScheme.primary,
                      fontWeight = FontWeight.Medium,
                  )
      }

  /**
   * A shorter wording of the same manual-settings label with no explicit color, so it takes the
   * enclosing content color.
   */
  internal val `lambda$_271736670`: @Composable RowScope.() -> Unit =
      {
                  Text(text = "前往手动开启")
      }

  /**
   * "Not now" label in the muted onSurfaceVariant color.
   */
  internal val `lambda$641870451`: @Composable RowScope.() -> Unit =
      {
                  Text(
                      text = "暂不开启",
                      color = MaterialTheme.colorScheme.onSurfaceVariant,
                  )
      }

  // Title row of the advanced scan mode dialog.
  internal val `lambda$576592142`: @Composable () -> Unit =
      {
                  Row(
                      verticalAlignment = Alignment.CenterVertically,
                  ) {
                    // A null contentDescription leaves the icon out of accessibility output; the
                    // title text next to it carries the meaning.
                    Icon(
                        imageVector = Icons.Default.FolderSpecial,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = "开启高级扫描模式",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                  }
      }

  // Body of the advanced scan mode dialog.
  internal val `lambda$1915355565`: @Composable () -> Unit =
      {
                  Column(
                      horizontalAlignment = Alignment.Start,
                  ) {
                    // Intro line saying that granting all-files access turns on a faster
                    // file-scanning engine.
                    Text(
                        text = "开启“所有文件访问权限”后，MonoMusic 将启用高性能文件扫描引擎：",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Three BulletPoint calls list the benefits: speed with less reliance on the
                    // media index, cover images such as cover.jpg taken from folders, and new
                    // files found right after download.
                    BulletPoint("极致扫描速度：不再完全依赖系统媒体库索引")
                    BulletPoint("深度封面提取：支持扫描文件夹内的 cover.jpg 等图片")
                    BulletPoint("即时发现新音源：文件下载后无需等待即可搜到")
                    Spacer(modifier = Modifier.height(16.dp))
                    // Tells the user that declining still leaves basic scanning through the system
                    // media library.
                    Text(
                        text = "如果您选择“暂不开启”，App 仍可使用系统媒体库进行基础扫描。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                  }
      }
}
