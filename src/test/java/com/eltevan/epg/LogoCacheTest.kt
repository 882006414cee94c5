/*
 * Serves a red PNG and a blue SVG from a loopback ImageServer and checks how LogoCache loads
 * channel logos for the guide. awaitLogo polls LogoCache.get up to 100 times, idling 30 ms between
 * polls, and returns the first bitmap it gets. The second test counts server requests to show that
 * a failed URL is not fetched again until 30 seconds of main-looper time have passed.
 */
package com.eltevan.epg

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.eltevan.ImageServer
import com.eltevan.TestHost
import com.eltevan.solidPng
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LogoCacheTest {
  private val png = solidPng(40, 20, Color.RED)
  private val svg = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 160 90"><rect width="160" height="90" fill="#0000FF"/></svg>"""
  private val server = ImageServer(mapOf("/a.png" to png, "/b.svg" to svg.toByteArray()))
  private val host = TestHost()
  private val guide = host.mount<EpgView>("EktoEpgView")

  @After
  fun stop() = server.stop()

  private fun awaitLogo(url: String): Bitmap? {
    repeat(100) { LogoCache.get(url, guide.view)?.let { return it }; host.idle(30) }
    return null
  }

  @Test
  fun pngAndSvgLogosReachTheHeader() {
    guide.props("channels" to listOf(
      mapOf("id" to "c1", "epgId" to "e1", "name" to "One", "logoUrl" to server.url("/b.svg")),
      mapOf("id" to "c2", "epgId" to "e2", "name" to "Two", "logoUrl" to server.url("/a.png")),
    ))
    host.draw()
    val raster = awaitLogo(server.url("/a.png"))!!
    assertEquals(40, raster.width)
    val vector = awaitLogo(server.url("/b.svg"))!!
    // The 160 x 90 viewBox keeps its shape when rasterized to 455 x 256.
    assertEquals(listOf(455, 256), listOf(vector.width, vector.height))
    // The centre pixel shows the SVG's fill.
    assertEquals(Color.BLUE, vector.getPixel(227, 128))
    // The second row is collapsed: its logo is fitted into the 56 x 48 box at (8, top + 11), after a fade.
    host.draw()
    host.idle(300)
    // The second row sits below the timeline, one row and the first row's expansion shift.
    val top = (guide.view.theme.timelineHeight + guide.view.theme.rowHeight + guide.view.theme.expansionShift).toInt()
    // x 36 = 8 + 56 / 2 and top + 35 = top + 11 + 48 / 2, the centre of the logo box.
    assertEquals(Color.RED, host.draw().bitmap.getPixel(36, top + 35))
  }

  @Test
  fun aFailedLogoIsNotFetchedAgainWithin30Seconds() {
    val url = server.url("/missing.png")
    assertNull(LogoCache.get(url, guide.view))
    // Waits until the first request reaches the server.
    repeat(100) { if (server.requests.isEmpty()) host.idle(30) }
    host.idle(200)
    assertNull(LogoCache.get(url, guide.view))
    // This advances only the looper's clock, without real sleep; 29 seconds are not enough for a
    // retry.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
    assertNull(LogoCache.get(url, guide.view))
    host.idle(200)
    // Only one request has been made so far.
    assertEquals(1, server.requests.size)
    // Now 31 seconds have passed, so the next get fetches again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    LogoCache.get(url, guide.view)
    repeat(100) { if (server.requests.size < 2) host.idle(30) }
    assertEquals(2, server.requests.size)
  }
}
