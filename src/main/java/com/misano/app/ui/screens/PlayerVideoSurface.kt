package com.misano.app.ui.screens

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.misano.app.R
import com.misano.app.data.model.AppSettings
import com.misano.app.data.model.PlaybackRequest
import com.misano.app.data.model.SubtitleFontFamily
import com.misano.app.data.model.VideoAspectMode
import com.misano.app.player.VarPlayerEngine

/**
 * The engine's ExoPlayer drawn in a media3 [PlayerView] without its own controller, used by the
 * full-screen player and by the Live TV preview.
 *
 * [activeRequest] is read in the update block so a new request (after which the engine may have
 * built a new ExoPlayer) attaches the current instance. A null [subtitleSettings] keeps the
 * PlayerView's default caption style.
 */
@Composable
internal fun PlayerVideoSurface(
    engine: VarPlayerEngine,
    activeRequest: PlaybackRequest?,
    aspectMode: VideoAspectMode,
    subtitleSettings: AppSettings?,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { context ->
            PlayerView(context).apply {
                useController = false
                setKeepContentOnPlayerReset(false)
                // D-pad keys belong to the Compose overlay, not to this view.
                isFocusable = false
                descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
        },
        update = { view ->
            val exo = if (activeRequest != null) engine.playerInstance else null
            if (view.player !== exo) view.player = exo
            view.resizeMode = when (aspectMode) {
                VideoAspectMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                VideoAspectMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                VideoAspectMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
            if (subtitleSettings != null) {
                view.subtitleView?.apply {
                    // The user's style replaces the one the stream carries.
                    setApplyEmbeddedStyles(false)
                    setApplyEmbeddedFontSizes(false)
                    setFractionalTextSize(subtitleSettings.subtitleFontSize.fractionalSize)
                    setStyle(
                        CaptionStyleCompat(
                            subtitleSettings.subtitleColor.argb,
                            subtitleSettings.subtitleBackground.argb,
                            Color.TRANSPARENT,
                            CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                            Color.BLACK,
                            subtitleTypeface(view.context, subtitleSettings.subtitleFontFamily),
                        ),
                    )
                }
            }
        },
        onRelease = { view -> view.player = null },
        modifier = modifier.testTag("player_video_surface"),
    )
}

/** The typeface for a subtitle font choice; Cairo is the app's bundled font. */
private fun subtitleTypeface(context: Context, family: SubtitleFontFamily): Typeface = when (family) {
    SubtitleFontFamily.CAIRO -> runCatching { ResourcesCompat.getFont(context, R.font.cairo) }.getOrNull()
        ?: Typeface.DEFAULT
    SubtitleFontFamily.DEFAULT -> Typeface.DEFAULT
    SubtitleFontFamily.BOLD -> Typeface.DEFAULT_BOLD
    SubtitleFontFamily.ITALIC_LIGHT -> Typeface.create("sans-serif-light", Typeface.ITALIC)
}
