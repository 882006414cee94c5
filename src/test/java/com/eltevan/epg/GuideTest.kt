/*
 * Drives the full guide through TestHost with five channels and a schedule built around o, the
 * start of the current half hour. The programmes cover every case. e1 has a live item and two
 * later ones, and e2 has no entry. e3 has an empty list, e4 starts 150 minutes in, and e5 is
 * exhausted with an item already over. The tests check drawn texts, leading fillers, remote
 * navigation, delayed row expansion, gap selection past the schedule and the focusChannel command.
 * Most read the view's public state after keys or props, with host.idle letting the main looper
 * run.
 */
package com.eltevan.epg

import android.graphics.Color
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import com.eltevan.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GuideTest {
  private val host = TestHost()
  private val guide = host.mount<EpgView>("EktoEpgView")
  private val view = guide.view
  private val o = startOfHalfHour(System.currentTimeMillis())
  /**
   * Minutes from o as milliseconds in a Double, the number type props arrive in.
   */
  private fun at(minutes: Int) = (o + minutes * 60_000L).toDouble()
  private fun item(id: String, from: Int, to: Int) = mapOf("id" to id, "name" to "Show $id", "description" to "About $id", "startMs" to at(from), "endMs" to at(to))

  private val channels = (1..5).map { mapOf("id" to "c$it", "epgId" to "e$it", "name" to "Channel $it") }
  private val programmes = listOf(
    mapOf("epgId" to "e1", "until" to at(300), "items" to listOf(item("p1", -30, 30), item("p2", 30, 90), item("p3", 90, 180))),
    mapOf("epgId" to "e3", "items" to emptyList<Any>()),
    mapOf("epgId" to "e4", "until" to at(300), "items" to listOf(item("p4", 150, 200))),
    mapOf("epgId" to "e5", "exhausted" to true, "items" to listOf(item("p5", -120, -60))),
  )

  private fun load() {
    guide.props("channels" to channels)
    guide.props("programmes" to programmes)
  }

  @Test
  fun drawsCellsFillersAndStates() {
    guide.props("channels" to channels)
    // With channels but no programmes yet, the rows show the loading text.
    assertTrue(host.draw().texts.contains("Loading…"))
    guide.props("programmes" to programmes)
    val texts = host.draw().texts
    assertTrue(texts.containsAll(listOf("Show p1", "Show p2", "Loading…", "No Information", "No Programme Data")))
    // e4's message names the start of its first programme, 150 minutes after o.
    assertTrue(texts.contains("Programmes start at ${formatTime(o + 150 * 60_000L, view.use24HourClock)}"))
    assertTrue(texts.any { it.startsWith("Today, ") })
  }

  @Test
  fun leadingFillersAreHourLongUpToTheFirstProgramme() {
    load()
    val row = view.programmes.getValue("e4")
    assertEquals(listOf(true, true, true, false), row.map { it.isFiller })
    // From o, fillers cover 0-60, 60-120 and 120-150; the last is cut at p4's start, and p4 itself
    // lasts 50 minutes.
    assertEquals(listOf(60L, 60L, 30L, 50L), row.map { (it.endMs - it.startMs) / 60_000L })
    // A filler's id is "filler:", the epgId and its start in milliseconds.
    assertEquals("filler:e4:$o", row[0].id)
    // A row that starts at or before the origin gets none.
    assertEquals(3, view.programmes.getValue("e1").size)
  }

  @Test
  fun remoteMovesTheHighlightAndPressReportsTheChannel() {
    load()
    view.requestFocusFromTouch()
    host.idle(50)
    // The focused row's live cell is drawn in the highlight colour.
    assertEquals(Color.parseColor("#00FFAA"), host.draw().bitmap.getPixel(200, 60))
    // Counted before the key, so the press must add exactly one event.
    val windows = host.events("onVisibleWindow").size
    host.keys(KEYCODE_DPAD_DOWN)
    assertEquals(1, view.highlightedChannel)
    assertEquals(windows + 1, host.events("onVisibleWindow").size)
    // With five channels all rows are visible, so the last visible index is 4.
    assertEquals(4, host.events("onVisibleWindow").last().getInt("lastIndex"))
    host.keys(KEYCODE_DPAD_CENTER)
    // Centre reports the highlighted row, index 1, which is c2.
    assertEquals("c2", host.events("onProgrammePressed").single().getString("channelId"))
  }

  @Test
  fun rapidPressesExpandTheRowOnlyAfterTheSettleDelay() {
    load()
    view.requestFocusFromTouch()
    host.keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, gapMs = 100)
    // Two presses 100 ms apart leave the row unexpanded.
    assertEquals(-1, view.expandedChannel)
    // After another 450 ms the row at index 2 expands.
    host.idle(450)
    assertEquals(2, view.expandedChannel)
    // A deliberate press expands at once.
    host.keys(KEYCODE_DPAD_DOWN, gapMs = 0)
    assertEquals(3, view.expandedChannel)
  }

  @Test
  fun rightPastTheScheduleSelectsTheGapThenPansHalfAnHour() {
    load()
    view.requestFocusFromTouch()
    // Two rights from the live p1 land on p3 at index 2.
    host.keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT)
    assertEquals(2, view.highlightedProgramme)
    val until = host.events("onVisibleWindow").last().getDouble("untilMs")
    // p3 ends at minute 180 and no programme follows within e1's data, so this right selects the
    // gap from there.
    host.keys(KEYCODE_DPAD_RIGHT)
    assertTrue(view.gapSelected)
    assertEquals(at(180), view.gapStartMs.toDouble(), 0.0)
    // A further right pans by 30 minutes of pixels, and the reported window grows by one half
    // hour.
    host.keys(KEYCODE_DPAD_RIGHT)
    assertEquals(view.theme.pxPerMinute * 30, view.scrollXTarget, 0.01f)
    assertEquals(until + HALF_HOUR_MS, host.events("onVisibleWindow").last().getDouble("untilMs"), 0.0)
    // The timeline labels every half hour up to the right edge: tick 9 of 210px lies at x 1860.
    host.idle(1000)
    assertTrue(host.draw().texts.contains(formatTime(o + 9 * HALF_HOUR_MS, view.use24HourClock)))
  }

  @Test
  fun aScheduleThatEndedLeavesTheGapSelectedUntilDataCoversIt() {
    load()
    // c5's only item ended at minute -60, so focusing it selects the gap that starts there.
    guide.command("focusChannel", "c5")
    assertTrue(view.gapSelected)
    assertEquals(at(-60), view.gapStartMs.toDouble(), 0.0)
    // p6 now covers the gap, so the highlight moves onto it at index 1.
    guide.props("programmes" to listOf(mapOf("epgId" to "e5", "items" to listOf(item("p5", -120, -60), item("p6", -60, 60)))))
    assertFalse(view.gapSelected)
    assertEquals(1, view.highlightedProgramme)
  }

  @Test
  fun bestProgrammeFollowsTheRememberedTargetOrTheLiveOne() {
    load()
    // A target of minutes 40-100 falls mostly within p2 (30-90) on row 0.
    view.targetStartMs = at(40).toLong()
    view.targetEndMs = at(100).toLong()
    assertEquals(1, view.navigation.bestProgrammeIndex(0))
    // A target of minutes -10 to 10 lies inside the live p1.
    view.targetStartMs = at(-10).toLong()
    view.targetEndMs = at(10).toLong()
    assertEquals(0, view.navigation.bestProgrammeIndex(0))
  }

  @Test
  fun focusChannelJumpsNowOrWaitsForChannels() {
    guide.command("focusChannel", "c3")
    // Channels have not arrived, so the highlight stays at 0 until load applies the request.
    assertEquals(0, view.highlightedChannel)
    load()
    assertEquals(2, view.highlightedChannel)
    guide.command("focusChannel", "c5")
    assertEquals(4, view.highlightedChannel)
    // An unknown id leaves the highlight where it was.
    guide.command("focusChannel", "nope")
    assertEquals(4, view.highlightedChannel)
  }
}
