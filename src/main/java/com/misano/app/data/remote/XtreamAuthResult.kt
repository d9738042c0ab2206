/*
 * Holds a login outcome with a success flag, status and message text, and a session that may be
 * null.
 */
package com.misano.app.data.remote

import com.misano.app.data.model.AccountSession

data class XtreamAuthResult(
    val isAuthenticated: Boolean,
    val status: String,
    val message: String,
    val session: AccountSession?,
)
