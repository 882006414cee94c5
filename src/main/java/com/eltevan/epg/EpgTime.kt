package com.eltevan.epg

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal val HALF_HOUR_MS = 30 * 60_000L

/**
 * Floors to a multiple of 30 minutes since the epoch, so 10:47:12 becomes 10:30:00.
 */
internal fun startOfHalfHour(ms: Long) = ms - ms % HALF_HOUR_MS

internal fun formatTime(ms: Long, use24Hour: Boolean): String {
  val c = Calendar.getInstance().apply { timeInMillis = ms }
  val minute = c.get(Calendar.MINUTE)
  return if (use24Hour) {
    String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), minute)
  } else {
    // Calendar.HOUR reports 12 o'clock as 0.
    val h = c.get(Calendar.HOUR).let { if (it == 0) 12 else it }
    val ampm = if (c.get(Calendar.AM_PM) == Calendar.AM) "AM" else "PM"
    String.format("%d:%02d %s", h, minute, ampm)
  }
}

internal fun formatTimeRange(startMs: Long, endMs: Long, use24Hour: Boolean) =
  "${formatTime(startMs, use24Hour)} - ${formatTime(endMs, use24Hour)}"

internal fun startOfDay(ms: Long): Long = Calendar.getInstance().apply {
  timeInMillis = ms
  set(Calendar.HOUR_OF_DAY, 0)
  set(Calendar.MINUTE, 0)
  set(Calendar.SECOND, 0)
  set(Calendar.MILLISECOND, 0)
}.timeInMillis

// "Today" / "Tomorrow" / "Yesterday", falling back to a date in the device locale.
internal fun dayLabel(ms: Long, nowMs: Long): String {
  // Compares local midnights, so the time of day of either value has no effect; rounded, as a
  // day across a daylight-saving change is 23 or 25 hours long.
  val days = Math.round((startOfDay(ms) - startOfDay(nowMs)) / 86_400_000.0)
  return when (days) {
    0L -> "Today"
    1L -> "Tomorrow"
    -1L -> "Yesterday"
    else -> {
      val c = Calendar.getInstance().apply { timeInMillis = ms }
      val sameYear = c.get(Calendar.YEAR) == Calendar.getInstance().apply { timeInMillis = nowMs }.get(Calendar.YEAR)
      // The year is added only when it differs from the current one.
      SimpleDateFormat(if (sameYear) "MMM d" else "MMM d, yyyy", Locale.getDefault()).format(Date(ms))
    }
  }
}
