package com.misano.app.data.remote

/**
 * Outcome of a network call: the parsed data, or an error code with a technical detail.
 *
 * [Error] carries no data type, so one error value can be returned from any call whatever its
 * success type.
 */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()

    /** [detail] is a technical note (HTTP status, exception text) shown after the localised message. */
    data class Error(val code: ApiErrorCode, val detail: String = "") : ApiResult<Nothing>()
}
