/*
 * Checks the pure helpers behind the guide and rails: half-hour flooring, clock formatting, day
 * labels and the parsing of rail props. at builds local times in the default time zone, so the day
 * labels depend on that zone. The last test feeds props converted by rn, as React Native would
 * pass them.
 */
package com.eltevan

import com.eltevan.epg.HALF_HOUR_MS
import com.eltevan.epg.dayLabel
import com.eltevan.epg.formatTime
import com.eltevan.epg.startOfHalfHour
import com.eltevan.rails.parseItems
import com.eltevan.rails.parseRails
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
  /**
   * clear() zeroes seconds and milliseconds first, so each result is an exact minute.
   */
  private fun at(day: Int, hour: Int, minute: Int, year: Int = 2026, month: Int = Calendar.DECEMBER) =
    Calendar.getInstance().apply { clear(); set(year, month, day, hour, minute) }.timeInMillis

  @Test
  fun startOfHalfHourFloorsToTheHalfHour() {
    // One millisecond short of the next boundary still floors down; a value on the boundary stays
    // put.
    assertEquals(5 * HALF_HOUR_MS, startOfHalfHour(5 * HALF_HOUR_MS + HALF_HOUR_MS - 1))
    assertEquals(5 * HALF_HOUR_MS, startOfHalfHour(5 * HALF_HOUR_MS))
  }

  @Test
  fun formatTimeIn24And12Hours() {
    assertEquals("13:05", formatTime(at(16, 13, 5), true))
    assertEquals("1:05 PM", formatTime(at(16, 13, 5), false))
    // Midnight reads 12 AM and half past noon reads 12:30 PM, not 0 or 00.
    assertEquals("12:00 AM", formatTime(at(16, 0, 0), false))
    assertEquals("12:30 PM", formatTime(at(16, 12, 30), false))
  }

  @Test
  fun dayLabelNamesNearDaysAndDatesOtherwise() {
    // Late in the day, so an item 23 hours 40 minutes earlier is still Today.
    val now = at(16, 23, 50)
    assertEquals("Today", dayLabel(at(16, 0, 10), now))
    assertEquals("Tomorrow", dayLabel(at(17, 0, 10), now))
    assertEquals("Yesterday", dayLabel(at(15, 23, 59), now))
    // Four days ahead is too far for a name and falls back to month and day.
    assertEquals(java.text.SimpleDateFormat("MMM d").format(at(20, 9, 0)), dayLabel(at(20, 9, 0), now))
    // A date in another year also shows the year.
    assertEquals(java.text.SimpleDateFormat("MMM d, yyyy").format(at(2, 9, 0, 2027)), dayLabel(at(2, 9, 0, 2027), now))
    // Across a spring-forward the local midnights are 23 hours apart.
    val zone = TimeZone.getDefault()
    // The default zone is process-wide; the finally restores it so later tests are not affected.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
    try {
      // at reads the default zone, so both times are New York local times.
      assertEquals("Tomorrow", dayLabel(at(9, 10, 0, month = Calendar.MARCH), at(8, 12, 0, month = Calendar.MARCH)))
      assertEquals("Yesterday", dayLabel(at(8, 12, 0, month = Calendar.MARCH), at(9, 10, 0, month = Calendar.MARCH)))
    } finally {
      TimeZone.setDefault(zone)
    }
  }

  @Test
  fun railsAndItemsWithoutAnIdAreSkipped() {
    val rails = parseRails(rn(listOf(
      mapOf("title" to "no id"),
      mapOf("id" to "r", "items" to listOf(mapOf("id" to "a", "year" to "2020"), mapOf("title" to "no id"))),
    )) as com.facebook.react.bridge.ReadableArray)
    assertEquals(listOf("r"), rails.map { it.id })
    // A rail without cardType gets "poster".
    assertEquals("poster", rails[0].cardType)
    assertEquals(listOf("a"), rails[0].items.map { it.id })
    // A null array parses to an empty list.
    assertEquals(emptyList<Any>(), parseItems(null))
  }
}
