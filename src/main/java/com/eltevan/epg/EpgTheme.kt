/*
 * Holds the guide's pixel sizes, scaled from dp by the screen density given at construction,
 * together with a fixed colour palette and preset paints built from those colours and sizes;
 * lerpColor blends two colours channel by channel.
 */
package com.eltevan.epg

import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint

// Density-scaled layout sizes plus the fixed dark colour palette.
class EpgTheme(private val density: Float, rowHeightDp: Float = 72f, headerWidthDp: Float = 180f, timelineHeightDp: Float = 34f, pxPerMinuteDp: Float = 7f) {
  val rowHeight = dp(rowHeightDp)
  val headerWidth = dp(headerWidthDp)
  val timelineHeight = dp(timelineHeightDp)
  /**
   * Horizontal pixels per minute of programme time; at density 2 a 30-minute slot is 7 × 2 × 30 =
   * 420 px wide.
   */
  val pxPerMinute = dp(pxPerMinuteDp)
  /**
   * Twice the row height; at density 2 with the default 72 dp rows this is 144 × 2 = 288 px.
   */
  val expansionShift = rowHeight * 2

  fun dp(v: Float): Float = v * density

  /**
   * The colours are declared before the paints below, which read them while being built; Kotlin
   * runs initialisers in declaration order, so moving these after the paints would give the paints
   * colour 0.
   */
  val colBackground: Int = Color.parseColor("#18082C")
  val colChannelButton: Int = Color.parseColor("#2F1451")
  val colProgramme: Int = Color.parseColor("#392758")
  val colProgrammeEnded: Int = Color.parseColor("#201139")
  val colProgrammeOnAir: Int = Color.parseColor("#50337E")
  val colHighlight: Int = Color.parseColor("#00FFAA")
  val colText: Int = Color.WHITE
  val colTextMuted: Int = Color.parseColor("#9D90AF")
  val colTextOnHighlight: Int = Color.parseColor("#18082C")

  val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = colText; textSize = dp(14f) }
  val timePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = colTextMuted; textSize = dp(12f) }
  val namePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = colText; textSize = dp(14f) }
  val tickPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = colTextMuted; textSize = dp(14f) }
  val infoTitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = colText; textSize = dp(18f) }
  val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colHighlight; strokeWidth = dp(1f) }
}

internal fun lerpColor(from: Int, to: Int, t: Float): Int {
  // t is clamped to 0..1, so values outside give exactly from or to; t = 0.5 between alpha 0 and
  // 255 gives 127.5, truncated to 127.
  val f = t.coerceIn(0f, 1f)
  return Color.argb(
    (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * f).toInt(),
    (Color.red(from) + (Color.red(to) - Color.red(from)) * f).toInt(),
    (Color.green(from) + (Color.green(to) - Color.green(from)) * f).toInt(),
    (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f).toInt()
  )
}
