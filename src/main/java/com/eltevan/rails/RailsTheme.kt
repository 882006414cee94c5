/*
 * Fixed colors shared by the rail views for panels, skeletons, the focus ring and text.
 */
package com.eltevan.rails

import android.graphics.Color

/** Dark palette for the rail views. */
object RailsTheme {
  val colPanel = Color.parseColor("#0E041A")
  val colSkeleton = Color.parseColor("#201139")
  val colHighlight = Color.parseColor("#00FFAA")
  val colText = Color.WHITE
  val colTextMuted = Color.parseColor("#9D90AF")
}
