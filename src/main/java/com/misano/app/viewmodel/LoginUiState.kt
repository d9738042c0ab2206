/*
 * Login-screen state that keeps separate flags for signing in and server probing, plus error text
 * and the probe result.
 */
package com.misano.app.viewmodel

import com.misano.app.data.model.ServerProbeResult

data class LoginUiState(
    val isLoading: Boolean = false,
    val isProbing: Boolean = false,
    val errorMessage: String? = null,
    val probeResult: ServerProbeResult? = null,
)
