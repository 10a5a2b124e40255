/*
 * Keeps the most recently assigned channel list in memory; it is empty until something assigns it.
 */
package com.valtevik.tv.data

import com.valtevik.tv.data.model.Channel

/** All live TV channels. */
object LiveChannels {
    var all: List<Channel> = emptyList()
}
