/*
 * Provides UI strings through composition, defaulting to Arabic; stringsFor returns Arabic only
 * for ARABIC and English for any other language.
 */
package com.misano.app.ui.i18n

import androidx.compose.runtime.compositionLocalOf

import com.misano.app.data.model.AppLanguage

val LocalAppStrings = compositionLocalOf<AppStrings> { ArabicStrings }

fun stringsFor(language: AppLanguage): AppStrings =
    if (language == AppLanguage.ARABIC) ArabicStrings else EnglishStrings
