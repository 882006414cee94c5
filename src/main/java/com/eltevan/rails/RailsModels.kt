/*
 * Converts React Native bridge arrays into Rail and RailItem lists, skipping null entries and
 * entries without an id. Missing optional strings fall back to defaults.
 */
package com.eltevan.rails

import com.facebook.react.bridge.ReadableArray

fun parseRails(array: ReadableArray?): List<Rail> {
  if (array == null) return emptyList()
  val out = ArrayList<Rail>(array.size())
  for (i in 0 until array.size()) {
    val r = array.getMap(i) ?: continue
    val id = r.getString("id") ?: continue
    // A missing title becomes empty and a missing cardType becomes "poster". The hasKey check
    // makes an absent loading flag false.
    out.add(
      Rail(
        id = id,
        title = r.getString("title") ?: "",
        loading = r.hasKey("loading") && r.getBoolean("loading"),
        cardType = r.getString("cardType") ?: "poster",
        items = parseItems(r.getArray("items")),
      ),
    )
  }
  return out
}

fun parseItems(array: ReadableArray?): List<RailItem> {
  if (array == null) return emptyList()
  val out = ArrayList<RailItem>(array.size())
  for (i in 0 until array.size()) {
    val m = array.getMap(i) ?: continue
    val id = m.getString("id") ?: continue
    // Absent poster, year, subtitle and kind stay null.
    out.add(
      RailItem(
        id = id,
        title = m.getString("title") ?: "",
        posterUrl = m.getString("posterUrl"),
        year = m.getString("year"),
        subtitle = m.getString("subtitle"),
        kind = m.getString("kind"),
      ),
    )
  }
  return out
}
