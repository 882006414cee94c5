/*
 * Holds one immutable snapshot of playback statistics as plain values, with no behaviour beyond
 * data-class equality, hashing and copying.
 */
package com.brentvatne.common.react

/**
 * The codec, stream type and container strings are nullable, so readers must handle their absence,
 * and no field has a default.
 */
data class ProgressStats(
    val bufferAheadMs: Long,
    val bandwidthEstimateBps: Long,
    val droppedFrames: Int,
    val liveOffsetMs: Long,
    val videoCodec: String?,
    val audioCodec: String?,
    val videoWidth: Int,
    val videoHeight: Int,
    val videoBitrate: Int,
    val audioBitrate: Int,
    val videoFrameRate: Float,
    val streamType: String?,
    val container: String?,
)
