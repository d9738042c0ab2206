/*
 * Holds the user's app preferences as one immutable value. Every field has a default, so a bare
 * AppSettings() gives a complete starting configuration.
 */
package com.misano.app.data.model

/**
 * Being a data class, it is changed through copy(), and its enum-typed fields keep each choice
 * within a fixed set of options.
 */
data class AppSettings(
    val language: AppLanguage = AppLanguage.ARABIC,
    val isDarkMode: Boolean = true,
    val accentColor: AppAccentColor = AppAccentColor.RED,
    val themeStyle: AppThemeStyle = AppThemeStyle.CLASSIC,
    val liveStreamFormat: LiveStreamFormat = LiveStreamFormat.AUTO,
    val bufferProfile: BufferProfile = BufferProfile.BALANCED,
    val autoReconnect: Boolean = true,
    val aspectMode: VideoAspectMode = VideoAspectMode.FIT,
    val defaultFullscreenPlayer: Boolean = false,
    val rememberCredentials: Boolean = true,
    val subtitleFontSize: SubtitleFontSize = SubtitleFontSize.MEDIUM,
    val subtitleColor: SubtitleColor = SubtitleColor.WHITE,
    val subtitleBackground: SubtitleBackground = SubtitleBackground.TRANSPARENT,
    val subtitleFontFamily: SubtitleFontFamily = SubtitleFontFamily.CAIRO
)
