package com.eltevan.epg

/** One programme cell. */
data class ProgrammeItem(
    val id: String,
    val name: String,
    val description: String,
    val startMs: Long,
    val endMs: Long,
    val isFiller: Boolean = false,
)
