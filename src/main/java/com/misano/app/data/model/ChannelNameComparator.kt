/*
 * Extends an earlier comparator so that entries it calls equal are ordered alphabetically by
 * channel name, ignoring case.
 */
package com.misano.app.data.model

import java.util.Locale

class ChannelNameComparator(
    private val previousComparator: Comparator<Triple<LiveChannel, String, ParsedBroadcaster>>
) : Comparator<Triple<LiveChannel, String, ParsedBroadcaster>> {
    override fun compare(
        a: Triple<LiveChannel, String, ParsedBroadcaster>,
        b: Triple<LiveChannel, String, ParsedBroadcaster>
    ): Int {
        val previousCompare = this.previousComparator.compare(a, b)
        // Locale.US keeps lowercasing, and so the order, the same on devices with other default
        // locales.
        return previousCompare.takeIf { it != 0 } ?: compareValues(
            a.first.name.lowercase(Locale.US),
            b.first.name.lowercase(Locale.US)
        )
    }
}
