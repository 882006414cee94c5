package com.eltevan.epg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.View
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

/** Length of one filler cell: one hour. */
private const val FILLER_CELL_MS = 60L * 60L * 1000L

/**
 * Spring-animated custom EPG canvas.
 *
 * Scrolling runs one spring ([EpgSpring]) per axis that eases the visual
 * position toward scrollXTarget / scrollYTarget. The highlighted row is
 * expanded once a settle delay has passed.
 */
abstract class EpgSurface(context: Context, internal val theme: EpgTheme) : View(context) {
  /** Behaviour switches that subclasses may override. */
  internal open val trapFocusAtEdges: Boolean = false
  internal open val scrollAnchorRows: Int = 2
  internal open val expansionEnabled: Boolean = true

  /** Swap in a subclass's renderer. */
  internal open fun createRenderer(): EpgRenderer = EpgRenderer(this)

  internal var channels: List<ChannelItem> = emptyList()
  internal val programmes = HashMap<String, List<ProgrammeItem>>() // epgId -> items (augmented with fillers)
  internal val exhaustedRows = HashSet<String>()
  internal val rowUntilMs = HashMap<String, Long>() // epgId -> the row's `until` from JS
  internal var originMs = startOfHalfHour(System.currentTimeMillis()) // grid time origin (start of the current half-hour)
  internal var use24HourClock = DateFormat.is24HourFormat(context)
    private set

  internal var highlightedChannel = 0
  internal var highlightedProgramme = 0

  /** An empty span is selected instead of a programme; [gapStartMs] is the
   *  instant it is pinned to. Cleared once real data covers that instant. */
  internal var gapSelected = false
  internal var gapStartMs = 0L

  /** Visual time target remembered by navigation. */
  internal var targetStartMs = 0L
  internal var targetEndMs = 0L

  /** Channel id to land focus on once channels hydrate (cold open). */
  internal var pendingFocusChannelId: String? = null

  /**
   * Example: 90 minutes after the origin at 4 px per minute gives x = 360.
   */
  internal fun timeToX(ms: Long): Float = (ms - originMs) / 60_000f * theme.pxPerMinute
  internal fun snapScrollToTargets() {
    scrollY.snapTo(scrollYTarget)
    scrollX.snapTo(scrollXTarget)
  }

  /** Scroll targets; the springs ease toward them. */
  internal var scrollXTarget = 0f
  internal var scrollYTarget = 0f

  internal var expandedChannel = -1 // the row currently expanded, -1 for none

  /** Row whose expansion is collapsing (-1 for none) and the info it still shows. */
  internal var collapsingChannel = -1
  internal var collapsingInfoTitle: String = "No Information"
  internal var collapsingInfoDescription: String = "No information available at this time"

  internal val scrollX = EpgSpring(
    response = 250f, dampingFraction = 0.9f,
    onUpdate = { invalidate() }
  )
  internal val scrollY = EpgSpring(
    response = 250f, dampingFraction = 0.9f,
    onUpdate = { invalidate() }
  )
  /** Row expansion spring. */
  internal val expansion = EpgSpring(
    response = 130f, dampingFraction = 0.9f,
    minimumVisibleChange = 0.002f, onUpdate = { invalidate() }
  )
  /** Row collapse spring; clears the collapsing row once settled. */
  internal val collapse = EpgSpring(
    response = 130f, dampingFraction = 0.9f,
    minimumVisibleChange = 0.002f, onUpdate = { invalidate() },
    onSettle = { onCollapseSettled() }
  )
  /**
   * Resets the layer to 0 so a later expansion of the same row starts from scratch rather than
   * resuming.
   */
  private fun onCollapseSettled() { collapsingChannel = -1; collapse.visual = 0f; invalidate() }

  private val settleRunnable = Runnable { expandHighlightedRow() }
  private var settleDelayMs = 400L

  /**
   * Removing first keeps at most one settle pending, so rapid moves restart the 400 ms delay
   * instead of stacking expansions.
   */
  internal fun scheduleSettle() { removeCallbacks(settleRunnable); postDelayed(settleRunnable, settleDelayMs) }
  internal fun cancelSettle() = removeCallbacks(settleRunnable)

  /** Expand the highlighted row, animated unless [animate] is false or
   *  animations are disabled. */
  internal fun expandHighlightedRow(animate: Boolean = true) {
    if (!expansionEnabled) return
    expandedChannel = highlightedChannel
    expansion.cancel()
    if (!animate || !animationsEnabled) {
      collapse.snapTo(0f)
      collapsingChannel = -1
      expansion.visual = 1f // straight to fully expanded, no morph
      invalidate()
      return
    }
    // Interrupted collapse: continue from the current layer instead of blending
    // it against a fully-expanded value.
    val startGeometry = if (collapsingChannel == highlightedChannel) {
      // The collapse layer is handed over to the expansion spring, so exactly one of the two
      // drives this row from here on.
      val current = collapse.visual; collapse.cancel(); collapsingChannel = -1; collapse.visual = 0f; current
    } else 0f
    expansion.visual = startGeometry
    expansion.animateTo(1f)
    invalidate()
  }

  var onProgrammePressed: ((String) -> Unit)? = null
  var onEdgeLeft: ((String) -> Unit)? = null
  /** Receives the visible row range plus the time at the viewport's right edge. */
  var onVisibleWindow: ((startIndex: Int, endIndex: Int, rightVisibleMs: Long) -> Unit)? = null
  internal var animationsEnabled = true
  internal val navigation = EpgNavigation(this)
  internal val renderer: EpgRenderer by lazy { createRenderer() }
  private val clockRunnable = object : Runnable {
    override fun run() {
      use24HourClock = DateFormat.is24HourFormat(context)
      maybeRebaseOrigin()
      invalidate()
      // Re-posts itself every second until onDetachedFromWindow removes it.
      postDelayed(this, 1_000L)
    }
  }

  // Injectable strings (set via setLabels). Defaults are English literals.
  internal var strLoading = "Loading…"
  internal var strNoInformation = "No Information"
  internal var strNoProgrammeData = "No Programme Data"
  internal var strNoInformationDescription = "No information available at this time"

  internal var strProgrammesStartAt = "Programmes start at {time}"

  init {
    isFocusable = true
    setBackgroundColor(Color.TRANSPARENT)
  }

  internal open fun onHighlightMoved() {}

  fun setLabels(m: ReadableMap?) {
    if (m == null) return
    // Empty strings are ignored, so a label can't be blanked out and keeps its last value.
    m.getString("loading")?.takeIf { it.isNotEmpty() }?.let { strLoading = it }
    m.getString("noInformation")?.takeIf { it.isNotEmpty() }?.let { strNoInformation = it }
    m.getString("noProgrammeData")?.takeIf { it.isNotEmpty() }?.let { strNoProgrammeData = it }
    m.getString("noInformationDescription")?.takeIf { it.isNotEmpty() }?.let { strNoInformationDescription = it }
    m.getString("programmesStartAt")?.takeIf { it.isNotEmpty() }?.let { strProgrammesStartAt = it }
    invalidate()
  }

  /**
   * Move the highlight to the named channel (id match). If channels haven't
   * hydrated yet, defer until setChannels lands. If not found later, no-op.
   */
  fun focusChannel(channelId: String?) {
    if (channelId.isNullOrEmpty()) return
    if (navigation.jumpToChannel(channelId)) return
    pendingFocusChannelId = channelId
  }

  // MARK: rows — props ---------------------------------------------------

  fun setChannels(arr: ReadableArray?) {
    if (arr == null) return
    renderer.clearNameLayouts()
    channels = (0 until arr.size()).mapNotNull { idx ->
      arr.getMap(idx)?.let {
        ChannelItem(
          id = it.getString("id") ?: "",
          epgId = it.getString("epgId") ?: "",
          name = it.getString("name") ?: "",
          logoUrl = it.getString("logoUrl"),
          number = if (it.hasKey("number")) it.getInt("number") else 0,
        )
      }
    }
    // New channels invalidate all rows, the origin, the highlight and both scroll positions.
    programmes.clear()
    exhaustedRows.clear(); rowUntilMs.clear()
    originMs = startOfHalfHour(System.currentTimeMillis())
    highlightedChannel = 0; highlightedProgramme = 0
    expandedChannel = -1
    scrollYTarget = 0f; scrollXTarget = 0f
    snapScrollToTargets()

    // Land focus on the channel asked for at cold open (e.g. the tile the
    // user clicked). No-op when not specified → keep channels[0] behaviour.
    pendingFocusChannelId?.let { if (navigation.jumpToChannel(it)) pendingFocusChannelId = null }
    expandHighlightedRow(animate = false)
    onHighlightMoved()
    // Tell RN which window is on screen.
    notifyVisibleWindow()
    invalidate()
  }

  fun setProgrammes(rows: ReadableArray?) {
    if (rows == null) return
    for (idx in 0 until rows.size()) {
      val row = rows.getMap(idx) ?: continue
      val epgId = row.getString("epgId") ?: continue
      // Only replace a row when `items` is present.
      val items = row.getArray("items") ?: continue
      // The exhausted flag is cleared when absent or false, so every update restates it.
      if (row.hasKey("exhausted") && row.getBoolean("exhausted")) exhaustedRows.add(epgId)
      else exhaustedRows.remove(epgId)
      // How far the row's data is known to reach; absent -> 0.
      rowUntilMs[epgId] = if (row.hasKey("until")) row.getDouble("until").toLong() else 0L
      val rowProgrammes = (0 until items.size()).mapNotNull { i ->
        items.getMap(i)?.let {
          ProgrammeItem(
            id = it.getString("id") ?: "",
            name = it.getString("name") ?: "",
            description = it.getString("description") ?: "",
            startMs = if (it.hasKey("startMs")) it.getDouble("startMs").toLong() else 0L,
            endMs = if (it.hasKey("endMs")) it.getDouble("endMs").toLong() else 0L,
          )
        }
      }
      programmes[epgId] = withLeadingFillers(epgId, rowProgrammes)
    }
    // Real data landed: step off the empty gap into the cell that overlaps
    // where the user was pinned — only once that part of the row has arrived.
    if (gapSelected) {
      val live = currentProgrammes()
      // Leaves the gap only once the row's data reaches past the pinned instant; an earlier
      // partial page keeps the gap selected.
      if (live.isNotEmpty() && live.last().endMs > gapStartMs) {
        val target = navigation.bestProgrammeIndex(highlightedChannel)
        // The best index must also cover the pinned instant, or the highlight would land on a cell
        // before the gap.
        if (target >= 0 && live[target].endMs > gapStartMs) {
          gapSelected = false
          highlightedProgramme = target
          navigation.rememberTarget(live[target])
          onHighlightMoved()
        }
      }
    }
    // Data for the highlighted row while on its first cell: land on its
    // default programme.
    if (currentProgrammes().isNotEmpty() && highlightedProgramme == 0) {
      highlightedProgramme = navigation.defaultProgrammeIndex(highlightedChannel)
      // Keeps an existing navigation target; only an unset one (end 0) is filled in here.
      if (targetEndMs == 0L) navigation.rememberTarget(currentProgrammes().getOrNull(highlightedProgramme))
      onHighlightMoved()
    }
    invalidate()
  }

  /** Pads the span between the origin and the row's first programme with
   *  filler cells of at most an hour each. */
  private fun withLeadingFillers(epgId: String, real: List<ProgrammeItem>): List<ProgrammeItem> {
    // An empty row, or one whose first programme starts at or before the origin, is returned
    // unchanged.
    val first = real.firstOrNull() ?: return real
    val startMs = first.startMs
    if (startMs <= originMs) return real
    val label = strProgrammesStartAt.replace("{time}", formatTime(startMs, use24HourClock))
    val out = ArrayList<ProgrammeItem>(real.size + 1)
    // Example: origin 10:00 and first programme at 12:30 give fillers 10:00–11:00, 11:00–12:00 and
    // 12:00–12:30, each labelled with the 12:30 start time.
    var t = originMs
    while (t < startMs) {
      val end = minOf(t + FILLER_CELL_MS, startMs)
      // The id holds both the epgId and the start instant, so filler ids stay distinct across rows
      // and within a row.
      out.add(ProgrammeItem("filler:$epgId:$t", label, "", t, end, true))
      t = end
    }
    out.addAll(real)
    return out
  }

  // MARK: clock / rebase / lifecycle ----------------------------------

  /** Re-anchor origin to the current half-hour so the wall-clock scale stays
   *  truthful. scrollX/scrollXTarget are ABSOLUTE pixels (origin-relative), so the
   *  content shift from changing the origin must be subtracted from BOTH or the
   *  viewport jumps. */
  private fun maybeRebaseOrigin() {
    val newOrigin = startOfHalfHour(System.currentTimeMillis())
    if (newOrigin == originMs) return
    // Shift in absolute pixels caused by moving the origin; e.g. a 30-minute step at 4 px per
    // minute gives deltaX = 120, so content that sat at x = 500 now sits at x = 380.
    val deltaX = (newOrigin - originMs) / 60_000f * theme.pxPerMinute
    originMs = newOrigin
    // The visual position is shifted without animation so the viewport does not jump; the target
    // below is also clamped so it never goes left of the new origin.
    scrollX.visual = scrollX.visual - deltaX
    scrollXTarget = maxOf(scrollXTarget - deltaX, 0f)
    if (animationsEnabled) scrollX.animateTo(scrollXTarget) else snapScrollToTargets()
    // The highlighted programme has ended: move to the row's default programme.
    val row = currentProgrammes()
    if (row.getOrNull(highlightedProgramme)?.let { it.endMs <= System.currentTimeMillis() } == true) {
      highlightedProgramme = navigation.defaultProgrammeIndex(highlightedChannel)
      navigation.rememberTarget(row.getOrNull(highlightedProgramme))
      onHighlightMoved()
    }
    notifyVisibleWindow()
    invalidate()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    postDelayed(clockRunnable, 1_000L)
  }

  override fun onDetachedFromWindow() {
    removeCallbacks(clockRunnable)
    cancelSettle()
    super.onDetachedFromWindow()
  }

  fun setAnimationsDisabled(disabled: Boolean) { animationsEnabled = !disabled }

  // MARK: helpers -------------------------------------------------------

  internal fun currentProgrammes(): List<ProgrammeItem> {
    val id = channels.getOrNull(highlightedChannel)?.epgId ?: return emptyList()
    return programmes[id] ?: emptyList()
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    // Any user key cancels a pending cold-open tile focus so the follow-up
    // setChannels can't yank the highlight.
    pendingFocusChannelId = null
    // A null result from navigation means the key was not handled, so the platform default runs.
    return navigation.handleKey(keyCode, event) ?: super.onKeyDown(keyCode, event)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    notifyVisibleWindow()
  }

  /** Push the visible row range and the time at the right edge to RN. */
  internal fun notifyVisibleWindow() {
    if (channels.isEmpty()) return
    val first = maxOf(0, (scrollYTarget / theme.rowHeight).toInt())
    // Before layout the height is 0, so 12 rows are assumed; otherwise 2 extra rows cover partly
    // visible rows at both edges.
    val visibleRows = if (height <= 0) 12 else (height / theme.rowHeight).toInt() + 2
    val last = minOf(channels.size - 1, first + visibleRows)
    // Minutes are truncated before converting back to ms; e.g. 725 px at 10 px per minute reports
    // origin + 72 minutes.
    val rightMs = originMs + (((scrollXTarget + maxOf(width - theme.headerWidth, 0f)) / theme.pxPerMinute).toLong()) * 60_000L
    onVisibleWindow?.invoke(first, last, rightMs)
  }

  override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    renderer.draw(canvas)
  }
}
