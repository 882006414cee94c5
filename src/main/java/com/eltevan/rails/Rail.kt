/*
 * Holds one rail's id, title, loading flag, card type and items.
 */
package com.eltevan.rails

data class Rail(
  val id: String,
  val title: String,
  val loading: Boolean,
  val cardType: String,
  val items: List<RailItem>,
)
