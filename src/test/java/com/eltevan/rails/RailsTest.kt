/*
 * Mounts RailsView with three rails: a channel rail whose first item has a logo served over
 * loopback, a poster rail of films and a loading rail without items. The tests walk the view tree
 * for each rail's row, check cards, skeletons and press events, and check that a row keeps its
 * selected card when the rails are reordered. pressed turns each onCardPressed payload into
 * "rail/item".
 */
package com.eltevan.rails

import android.graphics.Color
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import com.eltevan.ImageServer
import com.eltevan.TestHost
import com.eltevan.solidPng
import com.eltevan.tree
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RailsTest {
  private val png = solidPng(64, 32, Color.RED)
  private val server = ImageServer(mapOf("/logo.png" to png))
  private val host = TestHost()
  private val rails = host.mount<RailsView>("EktoRailsView")
  private val live = mapOf("id" to "live", "title" to "Live", "cardType" to "channel", "items" to listOf(
    mapOf("id" to "c1", "title" to "One", "posterUrl" to server.url("/logo.png")),
    mapOf("id" to "c2", "title" to "Two"),
  ))
  /**
   * No cardType is given, so this rail uses poster cards.
   */
  private val films = mapOf("id" to "films", "title" to "Films", "items" to listOf(
    mapOf("id" to "m1", "title" to "First", "year" to "2020"),
    mapOf("id" to "m2", "title" to "Second"),
    mapOf("id" to "m3", "title" to "Third"),
  ))
  private val next = mapOf("id" to "next", "title" to "Next", "loading" to true)

  init {
    rails.props("rails" to listOf(live, films, next))
    host.idle(100)
  }

  @After
  fun stop() = server.stop()

  private fun pressed() = host.events("onCardPressed").map { it.getString("railId") + "/" + it.getString("itemId") }

  /**
   * A rail is a LinearLayout with its title first and its HorizontalGridView second.
   */
  private fun row(title: String) = rails.view.tree().filterIsInstance<LinearLayout>()
    .first { (it.getChildAt(0) as? TextView)?.text == title }.getChildAt(1) as HorizontalGridView

  @Test
  fun aChannelRailShowsLogosAndTitlesAndReportsPresses() {
    val cards = row("Live").tree().filterIsInstance<ChannelCardView>()
    assertEquals(2, cards.size)
    val logo = cards[0].tree().filterIsInstance<ImageView>().single()
    // Polls for up to about three seconds while the logo loads.
    repeat(100) { if (logo.drawable == null) host.idle(30) }
    assertNotNull(logo.drawable)
    // Without a logo, c2 shows its title instead.
    assertTrue(cards[1].tree().filterIsInstance<TextView>().any { it.text == "Two" && it.isShown })
    cards[0].performClick()
    cards[1].performLongClick()
    // The long press on c2 reports onCardLongPressed, not onCardPressed.
    assertEquals(listOf("live/c1"), pressed())
    assertEquals("c2", host.events("onCardLongPressed").single().getString("itemId"))
  }

  @Test
  fun aLoadingRailShowsSkeletonsThatPressNothing() {
    val skeletons = row("Next").tree().filterIsInstance<PosterCardView>()
    // A loading rail fills its row with more than one placeholder card.
    assertTrue(skeletons.size > 1)
    skeletons.forEach { it.performClick() }
    assertEquals(emptyList<String>(), pressed())
    val posters = row("Films").tree().filterIsInstance<PosterCardView>()
    assertTrue(posters[0].tree().filterIsInstance<TextView>().any { it.text == "2020" && it.isShown })
    posters[1].performClick()
    assertEquals(listOf("films/m2"), pressed())
  }

  @Test
  fun eachRowRemembersItsCardAcrossARebind() {
    rails.view.requestFocusFromTouch()
    host.idle(50)
    // Down moves from Live to Films, and right selects m2 at index 1.
    host.keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT)
    assertEquals(1, host.events("onVisibleRails").last().getInt("selectedIndex"))
    assertEquals(1, row("Films").selectedPosition)
    // Films now comes first, yet its row keeps index 1.
    rails.props("rails" to listOf(films, live))
    host.idle(100)
    assertEquals(1, row("Films").selectedPosition)
    assertEquals(0, row("Live").selectedPosition)
  }
}
