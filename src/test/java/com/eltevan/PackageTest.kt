/*
 * Mounts each of the package's four view managers through TestHost with minimal props, then checks
 * that each delivers at least one of its events. Three events come from props alone; onCardPressed
 * needs a click on the library grid's single poster card. After each mount the host idles, and a
 * final idle lets the views settle before the checks.
 */
package com.eltevan

import android.view.View
import com.eltevan.rails.PosterCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackageTest {
  @Test
  fun everyManagerCreatesItsViewAndDeliversItsEvents() {
    val host = TestHost()
    val channels = "channels" to listOf(mapOf("id" to "c1", "epgId" to "e1", "name" to "One"))
    host.mount<View>("EktoEpgView").props(channels)
    host.mount<View>("EktoMiniEpgView").props(channels)
    host.mount<View>("EktoRailsView").props("rails" to listOf(mapOf("id" to "r", "items" to listOf(mapOf("id" to "a")))))
    val library = host.mount<View>("EktoLibraryGridView")
    library.props("items" to listOf(mapOf("id" to "b")))
    host.idle(100)
    library.view.tree().filterIsInstance<PosterCardView>().single().performClick()
    for (event in listOf("onVisibleWindow", "onHighlightChanged", "onVisibleRails", "onCardPressed")) {
      assertTrue(event, host.events(event).isNotEmpty())
    }
    // Each mount adds one view to the screen, so four mounts leave four children.
    assertEquals(4, host.screen.childCount)
  }
}
