package com.misano.app.data.repository

import com.misano.app.data.model.AccountSession

/**
 * Prefer an in-memory session when present; otherwise fall back to the persisted one.
 */
internal fun mergeSessionForCredential(
    persisted: AccountSession?,
    inMemory: AccountSession?,
): AccountSession? = inMemory ?: persisted
