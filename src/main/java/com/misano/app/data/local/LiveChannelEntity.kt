package com.misano.app.data.local

/**
 * Equality compares every field, not just streamId, so any changed detail makes two channels
 * unequal.
 */
data class LiveChannelEntity(
    val streamId: String,
    val name: String,
    val categoryId: String,
    val logoUrl: String,
    val streamUrl: String,
    val epgChannelId: String,
    val streamNumber: Int,
)
