/*
 * Holds one immutable channel record whose logo URL may be null.
 */
package com.eltevan.epg

/**
 * number is 0 when not supplied.
 */
data class ChannelItem(
    val id: String,
    val epgId: String,
    val name: String,
    val logoUrl: String?,
    val number: Int = 0,
)
