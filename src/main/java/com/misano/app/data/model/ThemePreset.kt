/*
 * Named theme bundles, each fixing an id, dark or light mode, an accent colour and a style as one
 * choice.
 */
package com.misano.app.data.model

enum class ThemePreset(
    val id: String,
    val isDark: Boolean,
    val accent: AppAccentColor,
    val style: AppThemeStyle
) {
    /**
     * Every preset except DAYLIGHT_STUDIO sets isDark to true.
     */
    CINEMA_CRIMSON("cinema_crimson",true, AppAccentColor.RED, AppThemeStyle.CINEMATIC),
    ROYAL_STADIUM("royal_stadium",true, AppAccentColor.BLUE, AppThemeStyle.GLASS),
    PITCH_EMERALD("pitch_emerald",true, AppAccentColor.GREEN, AppThemeStyle.SPORT),
    MIDNIGHT_VIOLET("midnight_violet",true, AppAccentColor.PURPLE, AppThemeStyle.GLASS),
    CHAMPION_GOLD("champion_gold",true, AppAccentColor.GOLD, AppThemeStyle.CINEMATIC),
    /**
     * The only light preset; it shares the RED accent with CINEMA_CRIMSON but uses CLASSIC style.
     */
    DAYLIGHT_STUDIO("daylight_studio",false, AppAccentColor.RED, AppThemeStyle.CLASSIC)
}
