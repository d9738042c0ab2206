/*
 * Orders entries by ascending broadcaster channel number, and a missing number counts as 99,
 * placing it after lower channels.
 */
package com.misano.app.data.model

class MatchWithinPoolChannelNumberDefault : Comparator<Triple<LiveChannel, String, ParsedBroadcaster>> {
    override fun compare(a: Triple<LiveChannel, String, ParsedBroadcaster>, b: Triple<LiveChannel, String, ParsedBroadcaster>): Int =
        compareValues(a.third.channelNumber ?: 99, b.third.channelNumber ?: 99)
}
