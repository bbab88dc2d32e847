/*
 * Gates entry to the app on the audio-read permission and, on Android 11 and later, offers
 * all-files access once before letting the user in. PermissionScreen asks through the
 * activity-result launcher: a grant goes on to onAudioGranted, while a denial sets requestSkipped,
 * which shows extra text and a button to the app's system settings page. A lifecycle observer
 * handles the return from those settings: on resume, if a denial was recorded and the permission
 * is now held, it continues as if the permission had just been granted. Every way out of the
 * all-files dialog ends in onPermissionGranted, so that step never blocks entry.
 */
package com.mimetix.monomusic.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.background
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * The audio-read permission this Android version needs: READ_MEDIA_AUDIO from 13 (API 33),
 * READ_EXTERNAL_STORAGE before.
 */
private fun audioPermission(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
    else Manifest.permission.READ_EXTERNAL_STORAGE

/**
 * Checks only the audio permission that audioPermission picks for this API level; all-files access
 * is not part of the result.
 */
fun hasRequiredPermissions(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, audioPermission()) == PackageManager.PERMISSION_GRANTED

/**
 * The caller gets onPermissionGranted only after the audio permission is held, and from Android 11
 * on only after the all-files dialog has been answered or skipped.
 */
@Composable
fun PermissionScreen(onPermissionGranted: () -> Unit) {
    val context = LocalContext.current
    // Set after a denial: the system may no longer show its dialog, so the settings route is offered.
    var requestSkipped by remember { mutableStateOf(false) }
    // Shown at most once per grant, only when all-files access is missing.
    var showAdvancedScanDialog by remember { mutableStateOf(false) }

    // After the audio permission, all-files access is offered once (Android 11+) before entering.
    val onAudioGranted = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            showAdvancedScanDialog = true
        } else {
            onPermissionGranted()
        }
    }

    // A denial only sets requestSkipped and does not retry, so the screen stays put with the
    // settings option visible.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) onAudioGranted() else requestSkipped = true
    }

    // Coming back from the system settings with the permission granted continues on its own.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed in onDispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && requestSkipped && hasRequiredPermissions(context)) {
                // The flag is cleared before continuing so a later resume cannot run
                // onAudioGranted a second time.
                requestSkipped = false
                onAudioGranted()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.MusicNote,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier
                .size(96.dp)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f), CircleShape)
                .padding(20.dp)
        )
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = "需要访问您的音乐",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "MonoMusic 需要读取设备上的音频文件，才能扫描并播放您的本地音乐。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
        Spacer(modifier = Modifier.height(32.dp))

        // Visible only after a denial, with its content supplied by a PermissionScreenTexts
        // member.
        AnimatedVisibility(
            visible = requestSkipped,
            content = PermissionScreenTexts.`lambda$35349680`
        )

        // Every tap asks again. After repeated denials the system may answer at once without a
        // dialog, which lands in the denial branch again.
        Button(
            onClick = { launcher.launch(audioPermission()) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(text = "授予权限")
        }

        if (requestSkipped) {
            Spacer(modifier = Modifier.height(8.dp))
            // Opens this app's details page in system settings. The lifecycle observer above
            // continues once the user comes back with the permission granted.
            TextButton(
                onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                },
                content = PermissionScreenTexts.`lambda$1766082660`
            )
        }
    }

    // Dismissing by outside tap, confirming and declining all close the dialog and call
    // onPermissionGranted.
    if (showAdvancedScanDialog) {
        AlertDialog(
            onDismissRequest = {
                showAdvancedScanDialog = false
                onPermissionGranted()
            },
            title = PermissionScreenTexts.`lambda$576592142`,
            text = PermissionScreenTexts.`lambda$1915355565`,
            confirmButton = {
                TextButton(
                    onClick = {
                        showAdvancedScanDialog = false
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // First tries the page for this package. If starting it throws, the
                            // general all-files access list is opened instead. The version check
                            // is repeated here because both actions exist only from Android 11.
                            try {
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                        Uri.fromParts("package", context.packageName, null)
                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            } catch (e: Exception) {
                                context.startActivity(
                                    Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        }
                        onPermissionGranted()
                    },
                    content = PermissionScreenTexts.`lambda$_271736670`
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showAdvancedScanDialog = false
                        onPermissionGranted()
                    },
                    content = PermissionScreenTexts.`lambda$641870451`
                )
            }
        )
    }
}

/**
 * One line of the advanced scan dialog's list: a dot followed by the text.
 */
@Composable
internal fun BulletPoint(text: String) {
    // Top alignment keeps the dot level with the first line when the text wraps.
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(text = "•", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
    }
}
