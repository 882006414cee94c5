package com.eltevan.rails

/**
 * Only id is required. The other fields come through as strings or null.
 */
data class RailItem(
  val id: String,
  val title: String,
  /** Poster image URL, or null when the item carries no poster. */
  val posterUrl: String?,
  val year: String?,
  val subtitle: String? = null,
  val kind: String? = null,
)
