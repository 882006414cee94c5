package com.eltevan.epg

import android.content.Context

/**
 * The "mini EPG": a compact guide built on the same engine as the full EPG (it *is* an
 * [EpgSurface]). It can't expand, keeps focus trapped at its edges, tints the playing
 * channel, and reports highlight changes through [onHighlightChanged].
 */
class MiniEpgView(context: Context) : EpgSurface(context, EpgTheme(
    density = context.resources.displayMetrics.density,
    rowHeightDp = 48f,
    headerWidthDp = 120f)) {

    override val expansionEnabled = false

    // Focus doesn't leave the view at its edges.
    override val trapFocusAtEdges = true

    override val scrollAnchorRows = 1

    internal var playingChannelId: String? = null
        private set

    fun setPlayingChannelId(value: String?) {
        // Setting the same id again does not redraw.
        if (value == playingChannelId) return
        playingChannelId = value
        invalidate()
    }

    /** Fires when the highlighted cell changes (both ids, null programme on a gap). */
    var onHighlightChanged: ((channelId: String, programmeId: String?) -> Unit)? = null

    private var lastEmittedChannelId: String? = null
    private var lastEmittedProgrammeId: String? = null

    init {
        setBackgroundColor(theme.colBackground)
    }

    override fun createRenderer(): EpgRenderer = MiniEpgRenderer(this)

    override fun onHighlightMoved() {
        // No event while the highlighted index has no channel, e.g. when the list is empty.
        val channelId = channels.getOrNull(highlightedChannel)?.id ?: return
        // A selected gap reports a null programme.
        val programmeId = if (gapSelected) null else currentProgrammes().getOrNull(highlightedProgramme)?.id
        // Emits only when the channel/programme pair changes, so repeated moves onto the same cell
        // fire once.
        if (channelId == lastEmittedChannelId && programmeId == lastEmittedProgrammeId) return
        lastEmittedChannelId = channelId
        lastEmittedProgrammeId = programmeId
        onHighlightChanged?.invoke(channelId, programmeId)
    }

}
