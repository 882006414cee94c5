/*
 * Draws a programme guide grid onto a Canvas: a time strip along the top and, below it, one row
 * per channel with a header cell (logo and name), time-positioned programme cells and, for an
 * expanding row, an info panel. draw picks the rows near the vertical scroll position, clips them
 * below the strip, draws each row, then draws the strip outside that clip. Geometry comes from the
 * view's scroll and expand/collapse animation values, and sizes and colours come from the theme;
 * shared theme paints are changed per draw and set back to default colours or alpha afterwards.
 * Logo fades use logoAwaited and logoFadeStart: a URL noted while its bitmap is missing starts a
 * timed fade on its first drawn frame, and frames keep being requested until the fade ends.
 */
package com.eltevan.epg

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils

/**
 * Besides the name layouts, the logo fade maps and the reused cellRect, every value used for
 * drawing is read from view or theme on each frame.
 */
open class EpgRenderer(protected val view: EpgSurface) {
    protected val theme: EpgTheme get() = view.theme
    /**
     * A single rect is reused for every cell; drawCellContent and drawFillerCellText read the
     * bounds that drawRowProgrammes set just before calling them.
     */
    protected val cellRect = RectF()
    /**
     * Layouts persist until clearNameLayouts runs, so they keep the paint and width they were
     * built with.
     */
    private val nameLayoutCache = HashMap<String, StaticLayout>()

    /**
     * Besides the layouts, this drops pending and running logo fades, so each logo drawn
     * afterwards is fully opaque unless it is noted as pending again.
     */
    internal open fun clearNameLayouts() {
        nameLayoutCache.clear()
        logoAwaited.clear()
        logoFadeStart.clear()
    }

    // Cached per channel, keyed by channel id rather than by name.
    private fun nameLayoutFor(channel: ChannelItem): StaticLayout = nameLayoutCache.getOrPut(channel.id) {
        // Wrapped to a fixed 100dp width, with at most three centred lines and an end ellipsis;
        // because the key is the id, a renamed channel keeps its old text until the cache is
        // cleared.
        StaticLayout.Builder.obtain(
            channel.name,
            0,
            channel.name.length,
            theme.namePaint,
            theme.dp(100f).toInt()
        )
            .setMaxLines(3)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .build()
    }

    /**
     * When a row is both expanding and collapsing, the expansion value wins because it is checked
     * first; clamping maps any overshoot to fully open or fully closed.
     */
    private fun rowExpansionFor(index: Int): Float = when (index) {
        view.expandedChannel -> view.expansion.visual.coerceIn(0f, 1f)
        view.collapsingChannel -> view.collapse.visual.coerceIn(0f, 1f)
        else -> 0f
    }

    /**
     * Rows below the expanding row, and rows below a different collapsing row, are pushed down by
     * expansionShift scaled by that animation; -1 and the row itself fall outside 0 until index.
     * Example: timelineHeight 40, rowHeight 80, scrollY 0, row 2 expanding at 0.5 with shift 160
     * gives row 5 a top of 40 + 400 + 80 = 520.
     */
    private fun rowTop(index: Int): Float {
        var top = 0f
        if (view.expandedChannel in 0 until index) top += theme.expansionShift * view.expansion.visual
        if (view.collapsingChannel in 0 until index && view.collapsingChannel != view.expandedChannel) {
            top += theme.expansionShift * view.collapse.visual
        }
        return theme.timelineHeight + (index * theme.rowHeight) - view.scrollY.visual + top
    }

    fun draw(canvas: Canvas) {
        // Returning here also keeps end below from becoming -1.
        if (view.channels.isEmpty()) return
        val now = System.currentTimeMillis()

        // Example: scrollY 250 and rowHeight 80 give firstRow 3 and start 2; a 720px height then
        // gives end 9 + 2 + 3 = 14, capped at the last index. If start passes end, no rows are
        // drawn.
        val firstRow = (view.scrollY.visual / theme.rowHeight).toInt()
        val start = maxOf(firstRow - 1, 0)
        val end = minOf((view.height / theme.rowHeight).toInt() + start + 3, view.channels.size - 1)

        canvas.save()
        // Keeps scrolled rows from painting over the time strip, which is drawn after the restore.
        canvas.clipRect(0f, theme.timelineHeight, view.width.toFloat(), view.height.toFloat())
        for (i in start..end) {
            drawRow(canvas, i, now)
        }
        canvas.restore()

        drawTimeline(canvas, now)
    }

    private fun drawRow(canvas: Canvas, index: Int, now: Long) {
        val channel = view.channels[index]
        val top = rowTop(index)
        // The extra expansionShift keeps a row whose expanded header or panel still reaches into
        // view above the top edge.
        if (top > view.height || top + theme.rowHeight + theme.expansionShift < 0f) return
        // A row shows as highlighted only while the view has focus.
        val isHighlightedRow = index == view.highlightedChannel && view.isFocused
        val expandFactor = rowExpansionFor(index)

        // The info panel is drawn last because it sits in the space opened below the row, which
        // later rows have already been shifted clear of.
        drawRowHeader(canvas, channel, top, isHighlightedRow, expandFactor)
        drawRowProgrammes(canvas, channel, top, isHighlightedRow, now)
        drawRowInfoPanel(canvas, channel, index, top, expandFactor)
    }

    protected open fun drawRowHeader(
        canvas: Canvas,
        channel: ChannelItem,
        top: Float,
        isHighlighted: Boolean,
        rowT: Float,
    ) {
        // The header blends from the button colour to the background and grows by expansionShift
        // as the row opens, less a 2dp gap.
        theme.cellPaint.color = lerpColor(theme.colChannelButton, theme.colBackground, rowT)
        cellRect.set(0f, top, theme.headerWidth, top + theme.rowHeight + theme.expansionShift * rowT - theme.dp(2f))
        canvas.drawRoundRect(cellRect, theme.dp(2f), theme.dp(2f), theme.cellPaint)

        // Size of the logo once the header is fully expanded.
        val cachedLogo = channel.logoUrl?.let { LogoCache.get(it, view) }
        // The expanded logo fits a square whose side is the header width minus 72dp, scaled by the
        // smaller ratio to keep its aspect. Example: a 200px header gives 128; a 256x128 bitmap
        // scales by 0.5 to 128x64. Without a bitmap the placeholder fills the whole square.
        val logoRegion = theme.headerWidth - theme.dp(72f)
        val scaledLogoWidth: Float
        val scaledLogoHeight: Float
        if (cachedLogo != null) {
            val logoScale = minOf(logoRegion / cachedLogo.width, logoRegion / cachedLogo.height)
            scaledLogoWidth = cachedLogo.width * logoScale
            scaledLogoHeight = cachedLogo.height * logoScale
        } else {
            scaledLogoWidth = logoRegion
            scaledLogoHeight = logoRegion
        }

        // When expanded, the logo is stacked over the name, centred in a
        // three-row-tall area.
        val stackGapDp = 14f
        val nameLayout = nameLayoutFor(channel)
        // Example: rowHeight 80 and a stack 200 tall give a content top 20 below the row top,
        // centring the stack in 240.
        val stackedContentHeight = scaledLogoHeight + theme.dp(stackGapDp) + nameLayout.height
        val expandedContentTop = (theme.rowHeight * 3 - stackedContentHeight) / 2 + top

        // Collapsed logo box; the drawn logo interpolates from here to its
        // expanded position by rowT.
        val baseLogoLeft = theme.dp(8f)
        // The collapsed box spans 8dp to 64dp across and 11dp to 59dp down, a 56x48dp area.
        val baseLogoTop = theme.dp(11f) + top
        val baseLogoRight = theme.dp(64f)
        val baseLogoBottom = top + theme.dp(59f)
        val logoRegionRect = RectF(
            baseLogoLeft,
            baseLogoTop,
            baseLogoRight,
            baseLogoBottom,
        )

        if (cachedLogo != null) {
            // Fits the bitmap inside the collapsed box and centres it. Example: a 56x48 box and a
            // 256x128 bitmap give scale 0.21875, a 56x28 logo, and a 10px top offset.
            val fitLogoScale = minOf(logoRegionRect.width() / cachedLogo.width, logoRegionRect.height() / cachedLogo.height)
            val fitLogoWidth = cachedLogo.width * fitLogoScale
            val fitLogoHeight = cachedLogo.height * fitLogoScale
            val fitLogoLeft = logoRegionRect.left + (logoRegionRect.width() - fitLogoWidth) / 2f
            val fitLogoTop = logoRegionRect.top + (logoRegionRect.height() - fitLogoHeight) / 2f

            val expandedLogoLeft = (theme.headerWidth - scaledLogoWidth) / 2f
            // Each edge moves linearly by rowT: at 0 the fitted collapsed rect, at 1 the expanded
            // size centred horizontally at expandedContentTop.
            val animLogoLeft = fitLogoLeft + (expandedLogoLeft - fitLogoLeft) * rowT
            val animLogoTop = fitLogoTop + (expandedContentTop - fitLogoTop) * rowT
            val animLogoRight = animLogoLeft + (fitLogoWidth + (scaledLogoWidth - fitLogoWidth) * rowT)
            val animLogoBottom = animLogoTop + (fitLogoHeight + (scaledLogoHeight - fitLogoHeight) * rowT)
            val animLogoRect = RectF(animLogoLeft, animLogoTop, animLogoRight, animLogoBottom)

            // While the logo fades in, the placeholder box fades out beneath
            // it, following the same animated position.
            val alpha = logoAlpha(channel.logoUrl!!)
            if (alpha < 255) {
                // The fading placeholder starts from the whole collapsed box, not the fitted logo
                // rect, so it can show around a logo that does not fill the box.
                val crossfadeLeft = logoRegionRect.left + (((theme.headerWidth - scaledLogoWidth) / 2f) - logoRegionRect.left) * rowT
                val crossfadeTop = logoRegionRect.top + (expandedContentTop - logoRegionRect.top) * rowT
                val crossfadeRight = crossfadeLeft + (logoRegionRect.width() + (scaledLogoWidth - logoRegionRect.width()) * rowT)
                val crossfadeBottom = crossfadeTop + (logoRegionRect.height() + (scaledLogoHeight - logoRegionRect.height()) * rowT)
                theme.cellPaint.color = theme.colProgrammeEnded
                theme.cellPaint.alpha = 255 - alpha
                canvas.drawRoundRect(
                    RectF(crossfadeLeft, crossfadeTop, crossfadeRight, crossfadeBottom),
                    theme.dp(4f),
                    theme.dp(4f),
                    theme.cellPaint,
                )
                // Alpha is set back to opaque before the bitmap alpha is applied, then set back
                // again after drawing so later cells use full alpha.
                theme.cellPaint.alpha = 255
                view.postInvalidateOnAnimation()
            }
            theme.cellPaint.alpha = alpha
            canvas.drawBitmap(cachedLogo, null, animLogoRect, theme.cellPaint)
            theme.cellPaint.alpha = 255
        } else {
            // Noting the URL makes the bitmap fade in on the first frame it is found in the cache.
            channel.logoUrl?.let { noteLogoPending(it) }
            val animLeft = baseLogoLeft + ((((theme.headerWidth - scaledLogoWidth) / 2f) - baseLogoLeft) * rowT)
            val animTop = baseLogoTop + ((expandedContentTop - baseLogoTop) * rowT)
            val animRight = animLeft + (baseLogoRight - baseLogoLeft + ((scaledLogoWidth - (baseLogoRight - baseLogoLeft)) * rowT))
            val animBottom = animTop + (baseLogoBottom - baseLogoTop + ((scaledLogoHeight - (baseLogoBottom - baseLogoTop)) * rowT))

            theme.cellPaint.color = theme.colProgrammeEnded
            canvas.drawRoundRect(
                RectF(animLeft, animTop, animRight, animBottom),
                theme.dp(4f),
                theme.dp(4f),
                theme.cellPaint,
            )
        }

        // Collapsed, the name starts at 72dp and is centred in the row; expanded, it sits under
        // the logo after the gap, centred by its 100dp layout width.
        val nameOffsetX = theme.dp(72f)
        val nameCollapsedY = top + (theme.rowHeight - nameLayout.height) / 2f
        val nameExpandedY = expandedContentTop + scaledLogoHeight + theme.dp(stackGapDp)
        val nameAnimY = nameCollapsedY + (nameExpandedY - nameCollapsedY) * rowT
        canvas.save()
        val nameExpandedX = (theme.headerWidth - theme.dp(100f)) / 2f
        canvas.translate(nameOffsetX + (nameExpandedX - nameOffsetX) * rowT, nameAnimY)
        nameLayout.draw(canvas)
        canvas.restore()

        // A 4dp bar on the left edge that grows with the header as the row opens.
        if (isHighlighted) {
            theme.cellPaint.color = theme.colHighlight
            val barHeight = theme.rowHeight + theme.expansionShift * rowT
            canvas.drawRect(0f, top, theme.dp(4f), top + barHeight - theme.dp(2f), theme.cellPaint)
        }

    }

    private fun drawRowProgrammes(canvas: Canvas, channel: ChannelItem, top: Float, isHighlightedRow: Boolean, now: Long) {
        // A channel without an EPG id has no programmes.
        val programmes = if (channel.epgId.isEmpty()) emptyList() else view.programmes[channel.epgId]

        // No list yet reads as loading; an empty list as no information.
        if (programmes == null || programmes.isEmpty()) {
            // A single block from the header to the right edge stands in for the missing list.
            theme.cellPaint.color = tintRowColor(if (isHighlightedRow) theme.colHighlight else theme.colProgrammeEnded, channel)
            cellRect.set(
                theme.headerWidth + theme.dp(2f),
                top,
                view.width.toFloat(),
                top + theme.rowHeight - theme.dp(2f),
            )
            canvas.drawRect(cellRect, theme.cellPaint)
            theme.timePaint.color = if (isHighlightedRow) theme.colTextOnHighlight else theme.colTextMuted
            canvas.drawText(
                if (programmes == null) view.strLoading else view.strNoInformation,
                theme.headerWidth + theme.dp(16f),
                fillerTextY(top),
                theme.timePaint,
            )
            // The time paint goes back to its muted colour so later text is not left highlighted.
            theme.timePaint.color = theme.colTextMuted
            return
        }

        canvas.save()
        // Cells that start before the visible range would otherwise paint over the header column.
        canvas.clipRect(theme.headerWidth, 0f, view.width.toFloat(), view.height.toFloat())

        var drewAny = false
        for (i in programmes.indices) {
            val programme = programmes[i]
            // Cell edges are time offsets shifted by the header width and horizontal scroll; cells
            // lying wholly outside the grid area are skipped.
            val x0 = theme.headerWidth + view.timeToX(programme.startMs) - view.scrollX.visual
            val x1 = theme.headerWidth + view.timeToX(programme.endMs) - view.scrollX.visual
            if (x1 < theme.headerWidth || x0 > view.width) continue

            // Cell colour precedence is highlight, filler, ended, on air, then upcoming. A
            // programme whose endMs equals now is neither ended nor on air, so it takes the
            // upcoming colour.
            val isHighlightedCell = isHighlightedRow && i == view.highlightedProgramme && !view.gapSelected
            theme.cellPaint.color = tintRowColor(
                when {
                    isHighlightedCell -> theme.colHighlight
                    programme.isFiller -> theme.colProgrammeEnded
                    programme.endMs < now -> theme.colProgrammeEnded
                    programme.startMs <= now && programme.endMs > now -> theme.colProgrammeOnAir
                    else -> theme.colProgramme
                },
                channel,
            )
            // The left edge is clamped to the header so partially scrolled cells stay in the grid,
            // with a 2dp gap between cells.
            cellRect.set(
                maxOf(x0, theme.headerWidth) + theme.dp(2f),
                top,
                x1,
                top + theme.rowHeight - theme.dp(2f),
            )
            // Cells left with no width after clamping are skipped and do not count toward drewAny.
            if (cellRect.width() <= 0f) continue
            canvas.drawRoundRect(cellRect, theme.dp(2f), theme.dp(2f), theme.cellPaint)

            if (programme.isFiller) drawFillerCellText(canvas, programme, top, isHighlightedCell)
            else drawCellContent(canvas, programme, top, isHighlightedCell, now)
            drewAny = true
        }

        // The trailing gap starts at the end time of the final list element.
        val lastEndX = theme.headerWidth + view.timeToX(programmes.last().endMs) - view.scrollX.visual
        if (lastEndX < view.width) {
            // The gap shows as selected when the gap is chosen or when a highlighted row drew no
            // cell.
            val emptySelected = isHighlightedRow && (view.gapSelected || !drewAny)
            theme.cellPaint.color = tintRowColor(if (emptySelected) theme.colHighlight else theme.colProgrammeEnded, channel)
            cellRect.set(lastEndX.coerceAtLeast(theme.headerWidth) + theme.dp(2f), top, view.width.toFloat(), top + theme.rowHeight - theme.dp(2f))

            // Gaps of 8dp or less are not drawn, and text appears only once a gap is wider than
            // 150dp.
            if (cellRect.width() > theme.dp(8f)) {
                canvas.drawRect(cellRect, theme.cellPaint)

                if (cellRect.width() > theme.dp(150f)) {
                    val visibleRightX = view.scrollX.visual + (view.width - theme.headerWidth).coerceAtLeast(0f)
                    // The time at the right edge of the grid. Example: scrollX 600, a 1200px view
                    // and a 200px header give 1600px; at pxPerMinute 4 that is 400 minutes, so
                    // originMs plus 24,000,000.
                    val visibleRightMs = view.originMs + ((visibleRightX / theme.pxPerMinute) * 60_000L).toLong()
                    // A row with no fetch mark counts as fetched to 0 and reads as loading unless
                    // it is exhausted.
                    val rowUntil = view.rowUntilMs[channel.epgId] ?: 0L
                    // A row that isn't exhausted and hasn't been fetched up to
                    // the visible edge is still loading.
                    val gapText = if (!view.exhaustedRows.contains(channel.epgId) && rowUntil < visibleRightMs) view.strLoading else view.strNoProgrammeData
                    theme.timePaint.color = if (emptySelected) theme.colTextOnHighlight else theme.colTextMuted
                    canvas.drawText(gapText, cellRect.left + theme.dp(16f), fillerTextY(top), theme.timePaint)
                    theme.timePaint.color = theme.colTextMuted
                }
            }
        }
        canvas.restore()
    }

    private fun drawRowInfoPanel(canvas: Canvas, channel: ChannelItem, index: Int, top: Float, rowT: Float) {
        if (rowT <= 0.4f) return
        // The panel appears after rowT 0.4 and fades in over the rest of the range. Example: rowT
        // 0.7 gives 0.5 and alpha 127.
        val alpha = (((rowT - 0.4f) / 0.6f).coerceIn(0f, 1f) * 255).toInt()
        // A collapsing row keeps showing the text it had when it was closed.
        val freezeShowing = index == view.collapsingChannel && index != view.expandedChannel
        // The programme is picked by the highlightedProgramme index in this channel's list; a
        // missing entry or a selected gap falls back to the no-information strings.
        val programme: ProgrammeItem? = when {
            freezeShowing -> null
            view.gapSelected && index == view.highlightedChannel -> null
            else -> view.programmes[channel.epgId]?.getOrNull(view.highlightedProgramme)
        }
        val title = if (freezeShowing) view.collapsingInfoTitle else programme?.name ?: view.strNoInformation
        val description = if (freezeShowing) view.collapsingInfoDescription else programme?.description ?: view.strNoInformationDescription

        // The panel text starts at the bottom of the row's collapsed height, inside the space that
        // expansionShift opens.
        val infoY = top + theme.rowHeight
        theme.infoTitlePaint.color = theme.colText
        theme.infoTitlePaint.alpha = alpha
        // The title is limited to the grid width minus 16dp of padding on each side.
        val truncatedTitle = TextUtils.ellipsize(title, theme.infoTitlePaint, view.width - theme.headerWidth - theme.dp(32f), TextUtils.TruncateAt.END)
        canvas.drawText(truncatedTitle, 0, truncatedTitle.length, theme.headerWidth + theme.dp(16f), infoY + theme.dp(28f), theme.infoTitlePaint)
        theme.infoTitlePaint.alpha = 255

        drawWrappedText(canvas, description, theme.headerWidth + theme.dp(16f), infoY + theme.dp(52f), view.width - theme.headerWidth - theme.dp(32f), 3, alpha)
    }

    // Logo fade-in bookkeeping: a URL noted as missing fades in from the
    // first frame its bitmap is drawn.
    @PublishedApi
    internal val logoAwaited = HashSet<String>()

    @PublishedApi
    internal val logoFadeStart = HashMap<String, Long>()

    protected fun noteLogoPending(url: String) {
        logoAwaited.add(url)
    }

    protected inline fun drawLogo(
        canvas: Canvas,
        url: String,
        logo: Bitmap,
        dest: RectF,
        drawPlaceholder: (alpha: Int) -> Unit,
    ) {
        // While the logo fades in, the placeholder fades out beneath it.
        val alpha = logoAlpha(url)
        if (alpha < 255) {
            drawPlaceholder(255 - alpha)
            // Keep frames coming until the fade completes.
            view.postInvalidateOnAnimation()
        }
        theme.cellPaint.alpha = alpha
        canvas.drawBitmap(logo, null, dest, theme.cellPaint)
        theme.cellPaint.alpha = 255
    }

    /**
     * A running fade returns its share of logoFadeMs and is removed once complete; a pending URL
     * starts its fade now at 0; anything else is opaque. Example: 125ms into a 250ms fade gives
     * 127. Uptime is used, so wall-clock changes do not affect the fade.
     */
    fun logoAlpha(url: String): Int {
        logoFadeStart[url]?.let { start ->
            val progress = (SystemClock.uptimeMillis() - start).toFloat() / logoFadeMs
            if (progress >= 1f) {
                logoFadeStart.remove(url)
                return 255
            }
            return (progress.coerceAtLeast(0f) * 255).toInt()
        }
        // A logo noted as pending starts its fade on the first draw.
        if (logoAwaited.remove(url)) {
            logoFadeStart[url] = SystemClock.uptimeMillis()
            return 0
        }
        return 255
    }

    @PublishedApi
    internal val logoFadeMs = 250f

    /**
     * Text appears only when 16dp of padding on each side still leaves more than 24dp. The time
     * range is drawn only if it fits whole, and ended programmes get a muted title.
     */
    protected open fun drawCellContent(canvas: Canvas, programme: ProgrammeItem, top: Float, highlighted: Boolean, now: Long) {
        val cellTextColor = when {
            highlighted -> theme.colTextOnHighlight
            programme.endMs < now -> theme.colTextMuted
            else -> theme.colText
        }
        theme.titlePaint.color = cellTextColor
        theme.timePaint.color = if (highlighted) theme.colTextOnHighlight else theme.colTextMuted

        val textWidth = cellRect.width() - theme.dp(32f)
        if (textWidth > theme.dp(24f)) {
            val title = TextUtils.ellipsize(programme.name, theme.titlePaint, textWidth, TextUtils.TruncateAt.END)
            canvas.drawText(title, 0, title.length, cellRect.left + theme.dp(16f), top + theme.dp(30f), theme.titlePaint)
            val timeText = formatTimeRange(programme.startMs, programme.endMs, view.use24HourClock)
            if (theme.timePaint.measureText(timeText) <= textWidth) {
                canvas.drawText(timeText, cellRect.left + theme.dp(16f), top + theme.dp(46f), theme.timePaint)
            }
        }
    }

    /**
     * Filler cells show one muted line in the time paint at the filler baseline, under the same
     * width rule as normal cells.
     */
    private fun drawFillerCellText(canvas: Canvas, programme: ProgrammeItem, top: Float, isHighlightedCell: Boolean) {
        val textWidth = cellRect.width() - theme.dp(32f)
        if (textWidth > theme.dp(24f)) {
            theme.timePaint.color = if (isHighlightedCell) theme.colTextOnHighlight else theme.colTextMuted
            val title = TextUtils.ellipsize(programme.name, theme.timePaint, textWidth, TextUtils.TruncateAt.END)
            canvas.drawText(title, 0, title.length, cellRect.left + theme.dp(16f), fillerTextY(top), theme.timePaint)
            theme.timePaint.color = theme.colTextMuted
        }
    }

    protected open fun fillerTextY(top: Float): Float = top + theme.dp(30f)

    protected open fun getTimelineBackgroundColor(): Int {
        return theme.colBackground
    }

    protected open fun timelineTextY(): Float = theme.timelineHeight - theme.dp(8f)

    /**
     * Newlines are flattened. Each line takes what breakText fits, and lines before the last are
     * cut back to their last space after index 0, so a word with no earlier space breaks mid-word.
     * The last allowed line ellipsizes all remaining text. Lines advance by 1.4 times the text
     * size.
     */
    private fun drawWrappedText(canvas: Canvas, text: String, x: Float, y: Float, maxWidth: Float, maxLines: Int, alpha: Int = 255) {
        var remaining = text.replace('\n', ' ')
        var lineY = y
        var linesDrawn = 0
        theme.timePaint.color = theme.colText
        theme.timePaint.alpha = alpha
        while (remaining.isNotEmpty() && linesDrawn < maxLines) {
            val isLastAllowed = linesDrawn == maxLines - 1
            val breakCount = theme.timePaint.breakText(remaining, true, maxWidth, null)
            var line = remaining.substring(0, breakCount)
            if (!isLastAllowed && breakCount < remaining.length) {
                val lastSpace = line.lastIndexOf(' ')
                if (lastSpace > 0) line = line.substring(0, lastSpace)
            } else if (isLastAllowed && breakCount < remaining.length) {
                line = TextUtils.ellipsize(remaining, theme.timePaint, maxWidth, TextUtils.TruncateAt.END).toString()
            }
            canvas.drawText(line, x, lineY, theme.timePaint)
            remaining = remaining.drop(line.length).trimStart()
            lineY += theme.timePaint.textSize * 1.4f
            linesDrawn++
        }
        // Setting the colour also replaces the alpha applied above, since a paint's colour carries
        // its alpha.
        theme.timePaint.color = theme.colTextMuted
    }

    private fun drawTimeline(canvas: Canvas, now: Long) {
        theme.cellPaint.color = getTimelineBackgroundColor()
        canvas.drawRect(0f, 0f, view.width.toFloat(), theme.timelineHeight, theme.cellPaint)

        canvas.save()
        canvas.clipRect(theme.headerWidth, 0f, view.width.toFloat(), theme.timelineHeight)

        val halfHourPx = theme.pxPerMinute * 30
        // Ticks are half hours, from one tick left of the visible range to the last one that
        // starts before the right edge. Example: pxPerMinute 4 gives 120px per tick, and scrollX
        // 500 in a 1200px-wide view with a 180px header draws ticks 3..12.
        val firstTick = ((view.scrollX.visual / halfHourPx).toInt() - 1).coerceAtLeast(0)
        val lastTick = ((view.scrollX.visual + view.width - theme.headerWidth) / halfHourPx).toInt()

        for (i in firstTick..lastTick) {
            val x = theme.headerWidth + i * halfHourPx - view.scrollX.visual
            // Ticks more than one interval left of the header, or past the right edge, are
            // skipped.
            if (x < theme.headerWidth - halfHourPx || x > view.width) continue
            // Each tick is labelled originMs plus i half hours.
            canvas.drawText(formatTime(view.originMs + i * HALF_HOUR_MS, view.use24HourClock), x, timelineTextY(), theme.tickPaint)
        }
        canvas.restore()

        // The label cell is drawn after the clip is restored, covering the header part of the
        // strip.
        drawTimelineLabel(canvas, now)

        // The now line runs the full view height over the rows and is drawn only when strictly
        // inside the grid area.
        val needleX = theme.headerWidth + view.timeToX(now) - view.scrollX.visual
        if (needleX > theme.headerWidth && needleX < view.width) {
            canvas.drawLine(needleX, 0f, needleX, view.height.toFloat(), theme.needlePaint)
        }
    }

    // Top-left cell: day label and time at the current horizontal scroll position.
    protected open fun drawTimelineLabel(canvas: Canvas, now: Long) {
        theme.cellPaint.color = getTimelineBackgroundColor()
        canvas.drawRect(0f, 0f, theme.headerWidth, theme.timelineHeight, theme.cellPaint)
        theme.tickPaint.color = theme.colHighlight
        // Time at the grid's left edge. Example: scrollX 480 at pxPerMinute 4 is 120 minutes, so
        // originMs plus 7,200,000.
        val focusDate = view.originMs + (view.scrollX.visual / theme.pxPerMinute * 60_000f).toLong()
        canvas.drawText("${dayLabel(focusDate, now)}, ${formatTime(focusDate, view.use24HourClock)}", theme.dp(8f), theme.timelineHeight - theme.dp(8f), theme.tickPaint)
        // The tick paint goes back to muted so the timeline ticks drawn on the next frame are not
        // highlighted.
        theme.tickPaint.color = theme.colTextMuted
    }

    /**
     * By default the colour is returned unchanged.
     */
    protected open fun tintRowColor(color: Int, channel: ChannelItem): Int = color
}
