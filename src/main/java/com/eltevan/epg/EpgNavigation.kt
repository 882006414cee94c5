package com.eltevan.epg

import android.view.KeyEvent

/**
 * D-pad navigation and jump-to logic for [EpgSurface]: key dispatch (including edge handoff),
 * programme/channel movement, programme selection, gap handling, and timeline scrolling.
 *
 * Everything here reads and writes [EpgSurface]'s internal interaction state directly (channel
 * focus, targets, spring scroll values, expansion springs, animation settings).
 */
internal class EpgNavigation(private val view: EpgSurface) {

    private val theme: EpgTheme get() = view.theme

    /**
     * Rapid-press window for repeated directional keys: a directional press arriving sooner than
     * this after the previous one counts as rapid.
     */
    private val rapidPressWindowMs = 250L
    private var lastDirectionalPressMs = 0L

    /**
     * Maps a key press to a grid action, or null when not consumed (the caller handles it —
     * e.g. BACK). Records directional presses and classifies their tempo: OS repeats are HELD; a
     * directional key landing inside the rapid window is RAPID; anything else is DELIBERATE.
     */
    fun handleKey(keyCode: Int, event: KeyEvent): Boolean? {
        // With no channels, every later clamp to channels.size - 1 would have an empty range, so
        // the key is left to the caller.
        if (view.channels.isEmpty()) return null
        val isDirectional = keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
        // Compared against the previous press before the timestamp below is overwritten.
        // Non-directional keys never reset the window.
        val rapid = isDirectional &&
            event.eventTime - lastDirectionalPressMs < rapidPressWindowMs
        if (isDirectional) lastDirectionalPressMs = event.eventTime
        val tempo = when {
            // An OS repeat counts as HELD even when it also falls inside the rapid window.
            event.repeatCount > 0 -> InputTempo.HELD
            rapid -> InputTempo.RAPID
            else -> InputTempo.DELIBERATE
        }
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // On the top row the result is trapFocusAtEdges: true consumes UP, false lets
                // focus leave the grid.
                if (view.highlightedChannel <= 0) {
                    view.trapFocusAtEdges
                } else {
                    moveChannel(-1, tempo); true
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // DOWN on the last row is always consumed, so focus never leaves downward.
                if (view.highlightedChannel >= view.channels.size - 1) {
                    true // no-op at the last row
                } else {
                    moveChannel(1, tempo); true
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                val programmes = view.currentProgrammes()
                if (programmes.isEmpty()) {
                    // No programmes: hand off at the start of the timeline, otherwise pan back.
                    if (view.scrollXTarget <= 0f) edgeLeft() else {
                        moveProgramme(-1, tempo); true
                    }
                } else {
                    val nowMs = System.currentTimeMillis()
                    val current = programmes.getOrNull(view.highlightedProgramme)
                    // Intervals are half-open: a programme ending exactly now is not live. LEFT
                    // from the live programme hands off instead of stepping into the past.
                    val onNow = current != null && current.startMs <= nowMs && current.endMs > nowMs
                    if (view.highlightedProgramme > 0 && !onNow) {
                        moveProgramme(-1, tempo); true
                    } else {
                        edgeLeft()
                    }
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                moveProgramme(1, tempo); true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                view.channels.getOrNull(view.highlightedChannel)?.let { view.onProgrammePressed?.invoke(it.id) }
                true
            }
            else -> null // e.g. BACK — not our concern
        }
    }

    private fun edgeLeft(): Boolean {
        if (!view.trapFocusAtEdges) return false
        // An empty id is passed when no channel row is highlighted.
        view.onEdgeLeft?.invoke(view.channels.getOrNull(view.highlightedChannel)?.id ?: "")
        return true
    }


    /** Index of the programme airing now on a channel, or 0 when there is none. */
    fun defaultProgrammeIndex(channelIndex: Int): Int {
        val item = view.channels.getOrNull(channelIndex) ?: return 0
        val programmes = view.programmes[item.epgId] ?: return 0
        val now = System.currentTimeMillis()
        // Matching uses [startMs, endMs), so at a boundary the later programme is live.
        val idx = programmes.indexOfFirst { it.startMs <= now && it.endMs > now }
        return if (idx >= 0) idx else 0
    }

    /**
     * Best programme to highlight on a channel. Among the programmes visible in the current
     * viewport (preferring those that have not ended yet), the live one wins when the remembered
     * target covers now; otherwise the one overlapping the remembered target most wins, ties going
     * to the programme whose centre is closest to the target's. Returns -1 when the viewport lies
     * past the channel's last programme.
     */
    fun bestProgrammeIndex(channelIndex: Int): Int {
        val item = view.channels.getOrNull(channelIndex) ?: return 0
        val items = view.programmes[item.epgId] ?: return 0
        if (items.isEmpty()) return 0
        val now = System.currentTimeMillis()
        val viewportPx = (view.width - theme.headerWidth).coerceAtLeast(0f)
        // Scroll pixels become time: with pxPerMinute 4, scrollXTarget 240 is 60 minutes, so
        // viewStart = originMs + 3,600,000.
        val viewStart = view.originMs + (view.scrollXTarget / theme.pxPerMinute * 60_000f).toLong()
        val viewEnd = view.originMs +
            ((view.scrollXTarget + viewportPx) / theme.pxPerMinute * 60_000f).toLong()
        val visible = items.withIndex().filter { it.value.endMs > viewStart && it.value.startMs < viewEnd }
        if (visible.isEmpty()) {
            // Nothing visible: choose the programme nearest the viewport.
            if (items.last().endMs <= viewStart) return -1
            var best = 0
            var bestDistance = Long.MAX_VALUE
            items.forEachIndexed { index, programme ->
                val distance = when {
                    programme.endMs <= viewStart -> viewStart - programme.endMs
                    programme.startMs >= viewEnd -> programme.startMs - viewEnd
                    else -> 0L
                }
                // A strict comparison keeps the earliest programme on equal distance.
                if (distance < bestDistance) {
                    bestDistance = distance
                    best = index
                }
            }
            return best
        }

        val currentVisible = visible.filter { it.value.endMs > now }
        // If every visible programme has ended, all visible ones stay eligible.
        val candidates = currentVisible.ifEmpty { visible }
        // Without a remembered target, aim at the current moment.
        val targetStart = if (view.targetEndMs != 0L) view.targetStartMs else now
        val targetEnd = if (view.targetEndMs != 0L) view.targetEndMs else now + 1
        if (targetStart <= now && targetEnd > now) {
            val live = candidates.firstOrNull { it.value.startMs <= now && it.value.endMs > now }
            if (live != null) return live.index
        }

        val targetMid = (targetStart + targetEnd) / 2
        var best = candidates.first().index
        // Disjoint programmes get negative overlap (target 10:00-11:00 vs 11:30-12:00 gives -30
        // min), so the nearest still ranks highest. MIN_VALUE lets the first candidate always win.
        var bestOverlap = Long.MIN_VALUE
        var bestDistance = Long.MAX_VALUE
        for ((index, programme) in candidates) {
            val overlap = minOf(targetEnd, programme.endMs) - maxOf(targetStart, programme.startMs)
            val distance = kotlin.math.abs((programme.startMs + programme.endMs) / 2 - targetMid)
            if (overlap > bestOverlap || (overlap == bestOverlap && distance < bestDistance)) {
                bestOverlap = overlap
                best = index
                bestDistance = distance
            }
        }
        return best
    }


    /**
     * Records the scheduled span currently selected as the target that later programme choices
     * on other rows aim for.
     */
    fun rememberTarget(programme: ProgrammeItem?) {
        // A null programme keeps the previous target.
        if (programme == null) return
        view.targetStartMs = programme.startMs
        view.targetEndMs = programme.endMs
    }


    /**
     * Moves to a channel row with no animation - expansion collapses, the timeline returns to its
     * start, focus snaps to the best programme and everything is settled. Returns false when no
     * channel has [channelId].
     */
    fun jumpToChannel(channelId: String): Boolean {
        val index = view.channels.indexOfFirst { it.id == channelId }
        if (index < 0) return false
        view.gapSelected = false
        view.highlightedChannel = index
        // Reset before bestProgrammeIndex, which reads scrollXTarget to find the viewport.
        view.scrollXTarget = 0f
        val programmeIndex = bestProgrammeIndex(index)
        if (programmeIndex < 0) {
            view.gapSelected = true
            val last = view.currentProgrammes().lastOrNull()
            // The gap starts where the last programme ends, or at 0 on an empty schedule.
            // highlightedProgramme is then clamped to 0 for the empty case.
            view.gapStartMs = last?.endMs ?: 0L
            view.highlightedProgramme = (view.currentProgrammes().size - 1).coerceAtLeast(0)
        } else {
            view.highlightedProgramme = programmeIndex
            rememberTarget(view.currentProgrammes().getOrNull(programmeIndex))
        }
        // Keeps the row scrollAnchorRows below the top. With rowHeight 100 and anchor 2, row 5
        // gives 300, while row 1 gives -100 and clamps to 0.
        view.scrollYTarget = (index * theme.rowHeight - theme.rowHeight * view.scrollAnchorRows)
            .coerceAtLeast(0f)
        view.collapse.snapTo(0f)
        view.collapsingChannel = -1
        view.expandedChannel = -1
        view.expansion.snapTo(0f)
        // Runs after all targets are set so the snap lands on the new position.
        view.snapScrollToTargets()
        view.cancelSettle()
        view.expandHighlightedRow(false)
        view.onHighlightMoved()
        // Posted so the focus request runs from the message queue, after this call returns.
        view.post { view.requestFocus() }
        view.notifyVisibleWindow()
        view.invalidate()
        return true
    }


    fun moveChannel(direction: Int, tempo: InputTempo) {
        // Programme being left; its text is shown while the previously expanded row collapses.
        val leavingProgramme = if (view.gapSelected) null else view.currentProgrammes().getOrNull(view.highlightedProgramme)
        view.gapSelected = false
        view.highlightedChannel = (view.highlightedChannel + direction).coerceIn(0, view.channels.size - 1)
        // Land on the best programme of the new row, or on the gap after its schedule.
        val candidate = bestProgrammeIndex(view.highlightedChannel)
        if (candidate < 0) {
            view.gapSelected = true
            val last = view.currentProgrammes().lastOrNull()
            view.gapStartMs = last?.endMs ?: 0L
            view.highlightedProgramme = (view.currentProgrammes().size - 1).coerceAtLeast(0)
        } else {
            view.highlightedProgramme = candidate
        }
        view.scrollYTarget = (view.highlightedChannel * theme.rowHeight - theme.rowHeight * view.scrollAnchorRows).coerceAtLeast(0f)
        if (view.expandedChannel >= 0) {
            if (view.animationsEnabled && tempo != InputTempo.HELD) {
                // Let the previously expanded row animate closed from its current expansion.
                view.collapse.cancel()
                view.collapsingChannel = view.expandedChannel
                view.collapsingInfoTitle = leavingProgramme?.name ?: view.strNoInformation
                view.collapsingInfoDescription = leavingProgramme?.description ?: view.strNoInformationDescription
                view.collapse.visual = view.expansion.visual
                view.collapse.animateTo(0f)
            } else {
                view.collapse.snapTo(0f)
                view.collapsingChannel = -1
            }
        }
        view.expandedChannel = -1
        view.expansion.snapTo(0f)
        view.onHighlightMoved()
        // Without animations everything settles at once, and the row expands immediately whatever
        // the tempo.
        if (!view.animationsEnabled) { view.snapScrollToTargets(); view.cancelSettle(); view.expandHighlightedRow(); view.notifyVisibleWindow(); view.invalidate(); return }
        // Held keys snap the scroll; only a deliberate press expands the row right away, other
        // presses leave that to the settle timer.
        if (tempo == InputTempo.HELD) view.snapScrollToTargets() else view.scrollY.animateTo(view.scrollYTarget)
        if (tempo == InputTempo.DELIBERATE) { view.cancelSettle(); view.expandHighlightedRow() } else view.scheduleSettle()
        view.notifyVisibleWindow()
        view.invalidate()
    }

    fun moveProgramme(direction: Int, tempo: InputTempo) {
        val programmes = view.currentProgrammes()
        // An empty row has nothing to select, so LEFT and RIGHT only pan.
        if (programmes.isEmpty()) { scrollTimelineBy(direction, tempo); return }
        if (view.gapSelected) {
            if (direction > 0) scrollTimelineBy(1, tempo)
            else {
                // While the gap starts at (or behind) the channel column, LEFT keeps panning back;
                // otherwise it returns to the channel's last programme.
                val gapRight = theme.headerWidth + view.timeToX(programmes.last().endMs) - view.scrollXTarget
                // The gap counts as behind the channel column until its start is more than 8 dp
                // past the header.
                if (gapRight <= theme.headerWidth + theme.dp(8f)) {
                    scrollTimelineBy(-1, tempo)
                } else {
                    view.gapSelected = false
                    view.highlightedProgramme = programmes.size - 1
                    rememberTarget(programmes.last())
                    view.onHighlightMoved()
                    view.invalidate()
                }
            }
            return
        }
        // RIGHT past the last programme selects the gap after it while that gap is on screen,
        // otherwise it pans the timeline.
        if (direction > 0 && view.highlightedProgramme >= programmes.size - 1) {
            val gapRight = theme.headerWidth + view.timeToX(programmes.last().endMs) - view.scrollXTarget
            // Compared against the full view width, header included.
            if (gapRight < view.width) {
                view.gapSelected = true
                view.gapStartMs = programmes.last().endMs
                view.onHighlightMoved()
                view.invalidate()
            } else {
                scrollTimelineBy(1, tempo)
            }
            return
        }
        val next = (view.highlightedProgramme + direction).coerceIn(0, programmes.size - 1)
        // LEFT on the first programme changes nothing, so neither target nor scroll moves.
        if (next == view.highlightedProgramme) return
        view.highlightedProgramme = next
        rememberTarget(programmes.getOrNull(next))
        view.onHighlightMoved()
        // When the programme is not fully on screen, scroll so the half-hour mark at or before
        // its start becomes the left edge.
        val item = programmes[next]
        val itemLeft = view.timeToX(item.startMs)
        val itemRight = view.timeToX(item.endMs)
        val visibleWidth = view.width - theme.headerWidth
        if (itemLeft < view.scrollXTarget || itemRight > view.scrollXTarget + visibleWidth) {
            // Snaps back to the 30-minute grid: with pxPerMinute 4 the step is 120 px, so itemLeft
            // 500 gives 480.
            view.scrollXTarget = (itemLeft - itemLeft % (theme.pxPerMinute * 30)).coerceAtLeast(0f)
            if (view.animationsEnabled && tempo != InputTempo.HELD) view.scrollX.animateTo(view.scrollXTarget)
            else view.snapScrollToTargets()
            view.notifyVisibleWindow()
        }
        view.invalidate()
    }

    /** Pans the timeline by half an hour without moving the focused programme. Held keys snap. */
    private fun scrollTimelineBy(direction: Int, tempo: InputTempo) {
        // One step is 30 minutes of pixels. Only the timeline start is clamped.
        view.scrollXTarget = (view.scrollXTarget + direction * theme.pxPerMinute * 30).coerceAtLeast(0f)
        if (view.animationsEnabled && tempo != InputTempo.HELD) view.scrollX.animateTo(view.scrollXTarget)
        else view.snapScrollToTargets()
        view.notifyVisibleWindow()
        view.invalidate()
    }

}
