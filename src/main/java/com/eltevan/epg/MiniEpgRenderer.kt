package com.eltevan.epg

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

/** Mini variant: compact channel column with a small logo slot and a two-line channel name,
 *  a dark timeline strip, and titles vertically centred in each programme cell. */
internal class MiniEpgRenderer(private val miniView: MiniEpgView) : EpgRenderer(miniView) {

    private val logoSlot = RectF()

    // Dark background for the timeline strip.
    private val stripColor = Color.parseColor("#0C0218")
    override fun getTimelineBackgroundColor(): Int = stripColor

    // Smaller, muted paint for the channel names in the narrow column.
    private val smallNamePaint = TextPaint(theme.timePaint).apply {
        textSize = theme.dp(9f)
        color = theme.colTextMuted
    }
    private val smallNameCache = HashMap<String, StaticLayout>()

    override fun timelineTextY(): Float = (theme.timelineHeight + theme.tickPaint.textSize) / 2f - theme.dp(2f)

    override fun clearNameLayouts() {
        super.clearNameLayouts()
        smallNameCache.clear()
    }

    /**
     * Layouts are cached by channel id and dropped only in clearNameLayouts, so a renamed channel
     * that keeps its id shows the old text until then. Wrap width is the column minus 64dp for the
     * logo and padding.
     */
    private fun smallNameFor(c: ChannelItem): StaticLayout = smallNameCache.getOrPut(c.id) {
        StaticLayout.Builder.obtain(c.name, 0, c.name.length, smallNamePaint, (theme.headerWidth - theme.dp(64f)).toInt())
            .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false).build()
    }

    override fun drawRowHeader(canvas: Canvas, c: ChannelItem, top: Float, isHighlighted: Boolean, rowT: Float) {
        // Channel column: a rounded block, tinted when this channel is the one playing.
        theme.cellPaint.color = tintRowColor(theme.colChannelButton, c)
        cellRect.set(0f, top, theme.headerWidth, top + theme.rowHeight - theme.dp(2f))
        canvas.drawRoundRect(cellRect, theme.dp(2f), theme.dp(2f), theme.cellPaint)

        // Logo scaled to fit the slot without cropping, fading in over a placeholder once it
        // has loaded. Pass this view so it's invalidated once the image decodes.
        val logoUrl = c.logoUrl
        val logo = if (logoUrl != null) LogoCache.get(logoUrl, miniView) else null
        logoSlot.set(theme.dp(10f), top + theme.dp(8f), theme.dp(50f), top + theme.rowHeight - theme.dp(10f))
        if (logo != null) {
            // Fit-inside scale: the smaller ratio keeps the whole logo visible. A 40x30 slot with
            // an 80x40 logo gives s = min(0.5, 0.75) = 0.5, so it draws at 40x20, centred 5px
            // down.
            val s = minOf(logoSlot.width() / logo.width, logoSlot.height() / logo.height)
            val dw = logo.width * s; val dh = logo.height * s
            val dx = logoSlot.left + (logoSlot.width() - dw) / 2f
            val dy = logoSlot.top + (logoSlot.height() - dh) / 2f
            val dst = RectF(dx, dy, dx + dw, dy + dh)
            val alpha = logoAlpha(logoUrl!!)
            // While fading in, the placeholder is drawn at the inverse alpha and another frame is
            // requested, so the fade runs each frame until the alpha reaches 255.
            if (alpha < 255) {
                theme.cellPaint.color = theme.colProgrammeEnded
                theme.cellPaint.alpha = 255 - alpha
                canvas.drawRoundRect(logoSlot, theme.dp(4f), theme.dp(4f), theme.cellPaint)
                theme.cellPaint.alpha = 255
                view.postInvalidateOnAnimation()
            }
            // cellPaint is shared by every cell, so its alpha is put back to 255 after each use.
            // Otherwise later fills would be translucent.
            theme.cellPaint.alpha = alpha
            canvas.drawBitmap(logo, null, dst, theme.cellPaint)
            theme.cellPaint.alpha = 255
        } else {
            // When no bitmap is available yet, the URL is recorded as pending and the plain
            // placeholder is drawn.
            if (logoUrl != null) noteLogoPending(logoUrl)
            theme.cellPaint.color = theme.colProgrammeEnded
            canvas.drawRoundRect(logoSlot, theme.dp(4f), theme.dp(4f), theme.cellPaint)
        }

        // Channel name beside the logo, up to two lines.
        val nameLayout = smallNameFor(c)
        canvas.save()
        // Centres the one- or two-line block in the row: top + (rowHeight - layout height) / 2.
        canvas.translate(theme.dp(58f), top + ((theme.rowHeight - nameLayout.height) / 2f))
        nameLayout.draw(canvas)
        canvas.restore()

        // Highlight bar on the left edge of the focused row.
        if (isHighlighted) {
            theme.cellPaint.color = theme.colHighlight
            canvas.drawRect(0f, top, theme.dp(4f), top + theme.rowHeight - theme.dp(2f), theme.cellPaint)
        }
    }

    override fun fillerTextY(top: Float): Float = top + ((theme.rowHeight + theme.timePaint.textSize) / 2f) - theme.dp(3f)

    override fun drawCellContent(canvas: Canvas, p: ProgrammeItem, top: Float, highlighted: Boolean, now: Long) {
        // Title, vertically centred, ellipsized to the cell width.
        theme.titlePaint.color =
            if (highlighted) theme.colTextOnHighlight else (if (p.endMs < now) theme.colTextMuted else theme.colText)
        val maxW = cellRect.width() - theme.dp(24f)
        // maxW leaves 12dp on each side. Titles are skipped when that is 24dp or less, so very
        // short cells stay empty.
        if (maxW > theme.dp(24f)) {
            val title = TextUtils.ellipsize(p.name, theme.titlePaint, maxW, TextUtils.TruncateAt.END)
            // Approximate vertical centre: half the row plus half the text size, lifted by 3dp.
            val baseline = top + ((theme.rowHeight + theme.titlePaint.textSize) / 2f) - theme.dp(3f)
            canvas.drawText(title, 0, title.length, cellRect.left + theme.dp(12f), baseline, theme.titlePaint)
        }
    }

    /**
     * The playing channel is blended 18% toward the highlight colour.
     */
    override fun tintRowColor(color: Int, c: ChannelItem): Int =
        if (c.id == miniView.playingChannelId) lerpColor(color, theme.colHighlight, 0.18f) else color

    // Day label over the channel column, ellipsized to the column width and drawn in the highlight colour.
    override fun drawTimelineLabel(canvas: Canvas, now: Long) {
        theme.cellPaint.color = getTimelineBackgroundColor()
        canvas.drawRect(0f, 0f, theme.headerWidth, theme.timelineHeight, theme.cellPaint)
        // Time at the left edge: scroll pixels / pxPerMinute gives minutes. At 2 px per minute,
        // 240px is 120 minutes, or 7,200,000 ms after originMs.
        val dayLabel = dayLabel(view.originMs + (view.scrollX.visual / theme.pxPerMinute * 60_000f).toLong(), now)
        val ellipsized = TextUtils.ellipsize(dayLabel, theme.tickPaint, theme.headerWidth - theme.dp(16f), TextUtils.TruncateAt.END)
        theme.tickPaint.color = theme.colHighlight
        canvas.drawText(ellipsized, 0, ellipsized.length, theme.dp(10f), timelineTextY(), theme.tickPaint)
        // Returns the shared tick paint to muted after drawing this label in the highlight colour.
        theme.tickPaint.color = theme.colTextMuted
    }
}
