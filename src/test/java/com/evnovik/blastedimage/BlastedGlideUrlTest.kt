/*
 * Checks BlastedGlideUrl's cache key. A non-empty key replaces the URL, so two URLs with one key
 * compare equal and share cache entries. An empty or null key falls back to the URL itself.
 */
package com.evnovik.blastedimage

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlastedGlideUrlTest {
  @Test
  fun urlsWithOneKeyShareItAndNoKeyFallsBackToTheUrl() {
    val a = BlastedGlideUrl("http://127.0.0.1/a.png?token=1", "poster:42")
    // A different path and token, but the same key.
    val b = BlastedGlideUrl("http://127.0.0.1/b.png?token=2", "poster:42")
    assertEquals("poster:42", a.cacheKey)
    // Glide finds cache entries by equality, which follows the key.
    assertEquals(a, b)
    // An empty key counts as no key.
    assertEquals("http://127.0.0.1/a.png", BlastedGlideUrl("http://127.0.0.1/a.png", "").cacheKey)
    assertEquals("http://127.0.0.1/a.png", BlastedGlideUrl("http://127.0.0.1/a.png", null).cacheKey)
  }
}
