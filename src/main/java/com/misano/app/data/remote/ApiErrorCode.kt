package com.misano.app.data.remote

/** Why a network call failed; the view model maps each code to a localised message. */
enum class ApiErrorCode {
    NO_INTERNET,
    TIMEOUT,
    INVALID_URL,
    ENDPOINT_NOT_FOUND,
    INVALID_CREDENTIALS,
    SUBSCRIPTION_EXPIRED,
    ACCOUNT_DISABLED,
    INVALID_PLAYLIST,
    SERVER_ERROR,
}
