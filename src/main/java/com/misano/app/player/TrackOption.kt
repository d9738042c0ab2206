/*
 * One selectable track, addressed by groupIndex and trackIndex; isAutoOrOff defaults to false.
 */
package com.misano.app.player

data class TrackOption(
    val id: String,
    val label: String,
    val groupIndex: Int,
    val trackIndex: Int,
    val isSelected: Boolean,
    val isAutoOrOff: Boolean = false
)
