/*
 * Mounts the mini guide on a 1920 x 400 screen with three channels, c2 marked as playing. e1 has a
 * live programme and a later one, e2 only one that has ended, and e3 no entry. The init focuses
 * the view, so every test starts with the first row highlighted. highlights turns each
 * onHighlightChanged payload into "channel/programme", where an empty programme id means a gap.
 */
package com.eltevan.epg

import android.graphics.Color
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import com.eltevan.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MiniGuideTest {
  private val host = TestHost(1920, 400)
  private val mini = host.mount<MiniEpgView>("EktoMiniEpgView")
  private val o = startOfHalfHour(System.currentTimeMillis())
  private fun item(id: String, from: Int, to: Int) =
    mapOf("id" to id, "name" to id, "startMs" to (o + from * 60_000L).toDouble(), "endMs" to (o + to * 60_000L).toDouble())

  init {
    mini.props("playingChannelId" to "c2", "channels" to (1..3).map { mapOf("id" to "c$it", "epgId" to "e$it", "name" to "C$it") })
    mini.props("programmes" to listOf(
      mapOf("epgId" to "e1", "items" to listOf(item("p1", -30, 30), item("p2", 30, 90))),
      mapOf("epgId" to "e2", "items" to listOf(item("p3", -120, -60))),
    ))
    mini.view.requestFocusFromTouch()
    host.idle(50)
  }

  private fun highlights() = host.events("onHighlightChanged").map { it.getString("channelId") + "/" + it.getString("programmeId") }

  @Test
  fun reportsHighlightChangesWithAnEmptyProgrammeOnAGap() {
    // Channels arrive before programmes, so the first report has no programme; p1 follows once the
    // schedule lands.
    assertEquals(listOf("c1/", "c1/p1"), highlights())
    host.keys(KEYCODE_DPAD_DOWN)
    // c2's only programme is over, so its highlight is a gap.
    assertEquals("c2/", highlights().last())
    // The mini guide never expands a row.
    assertEquals(-1, mini.view.expandedChannel)
  }

  @Test
  fun keepsFocusAtItsEdgesAndReportsTheLeftOne() {
    // Up on the first row and left at the start keep focus; only left reports onEdgeLeft.
    host.keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_LEFT)
    assertTrue(mini.view.isFocused)
    assertEquals(listOf("c1"), host.events("onEdgeLeft").map { it.getString("channelId") })
  }

  @Test
  fun tintsThePlayingChannel() {
    val bitmap = host.draw().bitmap
    // Three pixels below the top of row i.
    val rowTop = { i: Int -> (mini.view.theme.timelineHeight + i * mini.view.theme.rowHeight).toInt() + 3 }
    assertEquals(Color.parseColor("#2F1451"), bitmap.getPixel(115, rowTop(2)))
    // The playing row's background is blended 18% toward the highlight colour.
    assertEquals(lerpColor(Color.parseColor("#2F1451"), Color.parseColor("#00FFAA"), 0.18f), bitmap.getPixel(115, rowTop(1)))
    assertNotEquals(bitmap.getPixel(300, rowTop(2)), bitmap.getPixel(300, rowTop(1)))
  }

  @Test
  fun focusChannelMovesTheHighlight() {
    mini.command("focusChannel", "c3")
    // c3 has no schedule, so the highlight lands on a gap.
    assertEquals("c3/", highlights().last())
  }
}
