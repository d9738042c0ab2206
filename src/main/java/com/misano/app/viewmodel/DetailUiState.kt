/*
 * Immutable detail-screen state with a loading flag, an optional loaded value and optional error
 * text.
 */
package com.misano.app.viewmodel

data class DetailUiState<T>(
    val isLoading: Boolean = false,
    val data: T? = null,
    val error: String? = null,
)
