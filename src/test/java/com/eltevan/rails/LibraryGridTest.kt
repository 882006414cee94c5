/*
 * Mounts the library grid and fills it with 30 items of one card type, then checks the column
 * count, the jumpToIndex command and press events. The cards are found by walking the view tree
 * after the grid has laid out. Each show replaces the items and card type and idles 100 ms.
 */
package com.eltevan.rails

import androidx.leanback.widget.VerticalGridView
import com.eltevan.TestHost
import com.eltevan.tree
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryGridTest {
  private val host = TestHost()
  private val library = host.mount<LibraryGridView>("EktoLibraryGridView")
  /**
   * The library holds exactly one VerticalGridView, whose selection the jump test reads.
   */
  private val grid = library.view.tree().filterIsInstance<VerticalGridView>().single()

  private fun show(cardType: String) {
    library.props("cardType" to cardType, "items" to (1..30).map { mapOf("id" to "m$it", "title" to "Film $it") })
    host.idle(100)
  }

  @Test
  fun itemsBecomeCardsInAsManyColumnsAsFit() {
    show("poster")
    val cards = library.view.tree().filterIsInstance<PosterCardView>()
    // (1920 - 2 x 16 + 8) / (160 + 8) = 11 columns of poster cards.
    assertEquals(11, cards.map { it.left }.distinct().size)
    show("channel")
    // (1920 - 2 x 16 + 8) / (200 + 8) = 9 columns of channel cards.
    assertEquals(9, library.view.tree().filterIsInstance<ChannelCardView>().map { it.left }.distinct().size)
  }

  @Test
  fun jumpToIndexSelectsTheItemClamped() {
    show("poster")
    library.command("jumpToIndex", 25)
    host.idle(50)
    assertEquals(25, grid.selectedPosition)
    library.command("jumpToIndex", 99)
    host.idle(50)
    // 99 is clamped to the last index, 29.
    assertEquals(29, grid.selectedPosition)
  }

  @Test
  fun pressingACardReportsItsItem() {
    show("poster")
    val cards = library.view.tree().filterIsInstance<PosterCardView>()
    // Tree order follows item order, so the third card is m3 and the fourth is m4.
    cards[2].performClick()
    cards[3].performLongClick()
    assertEquals("m3", host.events("onCardPressed").single().getString("itemId"))
    assertEquals("m4", host.events("onCardLongPressed").single().getString("itemId"))
  }
}
