/*
 * Hosts the music player's Compose UI, first showing a permission screen and switching to the main
 * app once access is granted. Before drawing, it swaps in a density that keeps the layout at least
 * 360dp wide and caps font scaling by screen class. Audio opened with a view intent or shared with
 * a send intent is forwarded to the shared view model in both onCreate and onNewIntent. getUriInfo
 * adds the display name and MIME type when the URI is a content URI.
 */
package com.mimetix.monomusic

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.mimetix.monomusic.ui.MusicViewModel
import com.mimetix.monomusic.ui.screens.PermissionScreen
import com.mimetix.monomusic.ui.screens.hasRequiredPermissions
import com.mimetix.monomusic.ui.theme.MonoMusicTheme
import dagger.hilt.android.AndroidEntryPoint
import kotlin.math.min

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        
        // viewModels() is scoped to this activity, so this and the lookup in onNewIntent reach the
        // same view model instance.
        val viewModel: MusicViewModel by viewModels()

        // Handle the launch intent (opened or shared audio)
        handleIntent(intent, viewModel)

        setContent {
            val context = LocalContext.current
            val configuration = LocalConfiguration.current
            val originalDensity = LocalDensity.current
            
            // Recomputed only when the reported width or the system density changes. Example:
            // 1080px wide at system density 3.5 gives scaleRatio 3.0, so 3.0 is used and the
            // screen measures exactly 360dp; at system density 2.75 the system value is kept and
            // the screen is about 393dp wide.
            val stableDensity = remember(configuration.screenWidthDp, originalDensity) {
                val screenWidthPx = context.resources.displayMetrics.widthPixels
                val targetWidthDp = 360f
                val scaleRatio = screenWidthPx / targetWidthDp
                
                val currentScreenWidthDp = configuration.screenWidthDp
                
                // Never exceed the system density; lower it so the screen is at least 360dp wide
                val newDensity = min(originalDensity.density, scaleRatio)

                // Threshold for "Small Screen" (< 600dp width)
                val newFontScale = if (currentScreenWidthDp < 600) {
                    // Small screens: cap text scaling at 1.3x to fit layout
                    min(originalDensity.fontScale, 1.3f)
                } else {
                    // Large screens: Allow text to grow up to 2.0x (Accessibility support)
                    min(originalDensity.fontScale, 2.0f)
                }
                
                // Example: a fontScale of 1.5 on a 400dp-wide screen becomes 1.3, while on a 700dp
                // screen it stays 1.5.
                Density(newDensity, newFontScale)
            }

            CompositionLocalProvider(LocalDensity provides stableDensity) {
                MonoMusicTheme {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = Color.Black
                    ) {
                        // Seeded from the current grant state, and the only assignment is in the
                        // callback below, so it can only change from false to true.
                        var hasPermission by remember { mutableStateOf(hasRequiredPermissions(context)) }
                        
                        // Use Crossfade for smooth transition between screens
                        Crossfade(targetState = hasPermission, label = "PermissionCrossfade") { permissionGranted ->
                            if (permissionGranted) {
                                MainApp()
                            } else {
                                // Memoize the callback to prevent unnecessary recompositions
                                val onPermissionGranted = remember(viewModel) {
                                    {
                                        // 1. Update UI state immediately to hide permission screen
                                        hasPermission = true
                                        // 2. Trigger a manual music scan
                                        viewModel.refreshMusic(isManual = true)
                                    }
                                }

                                PermissionScreen(onPermissionGranted = onPermissionGranted)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Later intents handed to the existing activity go through the same handler as the launch
     * intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val viewModel: MusicViewModel by viewModels()
        handleIntent(intent, viewModel)
    }

    /**
     * A view intent needs a data URI. A send intent is handled only for audio MIME types and takes
     * its URI from EXTRA_STREAM, and any other intent is ignored.
     */
    private fun handleIntent(intent: Intent?, viewModel: MusicViewModel) {
        if (intent == null) return
        
        val action = intent.action
        val data = intent.data
        val type = intent.type

        if (Intent.ACTION_VIEW == action && data != null) {
            try {
                if (intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0 &&
                    data.scheme == ContentResolver.SCHEME_CONTENT) {
                    // No persistable permission is taken for the granted URI
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            
            // The MIME type reported by the content resolver wins, and the intent's declared type
            // is only a fallback.
            val (fileName, mimeType) = getUriInfo(data)
            viewModel.handleExternalUri(data, fileName, mimeType ?: type)
        } else if (Intent.ACTION_SEND == action && type != null) {
            if (type.startsWith("audio/")) {
                // API 33 and later offers the typed overload of getParcelableExtra, and older
                // versions use the untyped, deprecated call.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }
                
                // If a share carries no stream URI, nothing is sent to the view model.
                uri?.let {
                    val (fileName, mimeType) = getUriInfo(it)
                    viewModel.handleExternalUri(it, fileName, mimeType ?: type)
                }
            }
        }
    }

    /**
     * Non-content schemes, such as file URIs, skip the lookup and return two nulls.
     */
    private fun getUriInfo(uri: Uri): Pair<String?, String?> {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return Pair(null, null)
        
        var name: String? = null
        var mimeType: String? = null

        try {
            // The null projection asks for all columns. `use` closes the cursor, and an empty
            // cursor or a missing DISPLAY_NAME column leaves the name null.
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex != -1) {
                        name = cursor.getString(nameIndex)
                    }
                }
            }
            // The type is looked up even when the query returned no cursor. If an exception is
            // thrown first, any name already read is still returned, with a null type.
            mimeType = contentResolver.getType(uri)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        return Pair(name, mimeType)
    }
}
