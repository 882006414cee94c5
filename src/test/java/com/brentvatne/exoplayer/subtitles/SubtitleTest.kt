/*
 * Renders subtitle cues through one EktoSubtitleView laid out at 1280 x 720 and checks the pixels
 * of the result. paint hands the cues to the view and draws it into a fresh ARGB bitmap. ink scans
 * rows for any pixel with nonzero alpha and grows a bounding Rect. count tallies pixels of one
 * exact colour. The view is shared, so a style or edge geometry set earlier stays in force for
 * every later paint in the same test.
 */
package com.brentvatne.exoplayer.subtitles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import androidx.media3.common.text.Cue
import androidx.media3.ui.CaptionStyleCompat
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SubtitleTest {
  private val view = EktoSubtitleView(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 1280, 720) }
  private fun cue(text: String) = Cue.Builder().setText(text)
  /**
   * White text on transparent background and window, with a blue edge colour, so any blue pixel
   * can only come from the edge.
   */
  private fun style(edgeType: Int) = CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, edgeType, Color.BLUE, null)

  private fun paint(vararg cues: Cue): Bitmap {
    view.setCues(cues.toList())
    return Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
  }

  /** The bounds of what was painted, in rows [from, to). */
  private fun ink(bitmap: Bitmap, from: Int = 0, to: Int = 720): Rect {
    // The Rect starts inverted, so if nothing is painted it stays at height 0 - 720 = -720 and
    // every height check fails.
    val r = Rect(1280, 720, 0, 0)
    for (y in from until to) for (x in 0 until 1280) if (Color.alpha(bitmap.getPixel(x, y)) > 0) r.union(x, y)
    return r
  }

  /**
   * Only exact matches count, so antialiased pixels blended with the text are left out.
   */
  private fun count(bitmap: Bitmap, color: Int) = (0 until 720).sumOf { y -> (0 until 1280).count { bitmap.getPixel(it, y) == color } }

  @Test
  fun aDefaultCueSitsAtTheBottomAndALineOfATenthNearTheTop() {
    view.setStyle(style(CaptionStyleCompat.EDGE_TYPE_NONE))
    val bitmap = paint(cue("Bottom").build(), cue("Top").setLine(0.1f, Cue.LINE_TYPE_FRACTION).build())
    // Splitting at row 360 measures each cue on its own; neither cue may cross the middle.
    val bottom = ink(bitmap, 360)
    val top = ink(bitmap, 0, 360)
    // The default cue must lie between rows 540 and 684.
    assertTrue("$bottom", bottom.height() > 20 && bottom.top > 720 * 0.75 && bottom.bottom < 720 * 0.95)
    // A line of 0.1 must end above row 144.
    assertTrue("$top", top.height() > 20 && top.top > 0 && top.bottom < 720 * 0.2)
  }

  @Test
  fun anOutlinePaintsTheEdgeColourAsWideAsTheGeometrySays() {
    view.setStyle(style(CaptionStyleCompat.EDGE_TYPE_OUTLINE))
    view.setEdgeGeometry(4f, 0f, 0f, 0f)
    val thin = count(paint(cue("Outlined").build()), Color.BLUE)
    // Only the first geometry value changes between the two paints, from 4 to 12.
    view.setEdgeGeometry(12f, 0f, 0f, 0f)
    val thick = count(paint(cue("Outlined").build()), Color.BLUE)
    assertTrue("$thin < $thick", thin in 1 until thick)
    view.setStyle(style(CaptionStyleCompat.EDGE_TYPE_NONE))
    // With no edge type, the geometry of 12 still set paints no blue at all.
    assertTrue(count(paint(cue("Outlined").build()), Color.BLUE) == 0)
  }

  @Test
  fun aCueWithItsOwnAbsoluteSizeDrawsLarger() {
    view.setStyle(style(CaptionStyleCompat.EDGE_TYPE_NONE))
    val normal = ink(paint(cue("Size").build()))
    val large = ink(paint(cue("Size").setTextSize(120f, Cue.TEXT_SIZE_TYPE_ABSOLUTE).build()))
    assertTrue("$normal $large", large.height() > normal.height() * 2)
  }
}
