package com.eltevan.epg

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.SystemClock
import android.util.LruCache
import android.view.View
import com.caverock.androidsvg.SVG
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference
import java.net.URL
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executors

// Async channel-logo fetch + decode off the main thread, shared by every view.
// Raster formats are decoded directly; anything else is rasterised as SVG via androidsvg.
internal object LogoCache {
  /**
   * The limit counts entries, not bytes: up to 128 bitmaps of any size.
   */
  private val cache = LruCache<String, Bitmap>(128)
  private val pending = HashSet<String>()
  private val waiters = HashMap<String, MutableList<WeakReference<View>>>()
  /**
   * Written by worker threads and read on the caller's thread. pending and waiters are instead
   * guarded by locking pending.
   */
  private val failedAt: MutableMap<String, Long> = Collections.synchronizedMap(HashMap())
  /**
   * At most three downloads run at once. Further ones queue.
   */
  private val executor = Executors.newFixedThreadPool(3)

  // A failed fetch is not retried until this long has passed.
  private const val FAILURE_RETRY_MS = 30_000L

  // Returns the cached logo, or null while it's fetched in the background; the
  // waiting view is invalidated once it lands.
  fun get(url: String, view: View): Bitmap? {
    cache.get(url)?.let { return it }
    failedAt[url]?.let { failedTs ->
      if (SystemClock.uptimeMillis() - failedTs < FAILURE_RETRY_MS) return null
      failedAt.remove(url)
    }
    // Registering the waiter and marking pending under one lock means a view added before the
    // worker's cleanup is always invalidated. add returns false while a fetch is in flight, so
    // each URL is fetched once at a time.
    val needsFetch = synchronized(pending) {
      addWaiter(url, view)
      pending.add(url)
    }
    if (!needsFetch) return null

    executor.execute {
      try {
        val bytes = URL(url).readBytes()
        // decodeByteArray returns null for data it can't decode, which triggers the SVG attempt.
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: rasteriseSvg(bytes)
        if (bmp != null) cache.put(url, bmp) else failedAt[url] = SystemClock.uptimeMillis()
      } catch (e: Exception) {
        failedAt[url] = SystemClock.uptimeMillis()
      } finally {
        val views = synchronized(pending) {
          pending.remove(url)
          waiters.remove(url)?.mapNotNull { it.get() } ?: emptyList()
        }
        // Runs on failure too, so waiting views redraw either way.
        for (v in views) v.postInvalidateOnAnimation()
      }
    }
    return null
  }

  // Keeps a single weak reference per view, dropping references that were cleared.
  private fun addWaiter(url: String, view: View) {
    val list = waiters.getOrPut(url) { mutableListOf() }
    list.removeAll { it.get() == null }
    if (list.any { it.get() === view }) return
    list.add(WeakReference(view))
  }

  private const val SVG_PX = 256

  private fun rasteriseSvg(bytes: ByteArray): Bitmap? = try {
    val svg = SVG.getFromInputStream(ByteArrayInputStream(bytes))
    // Render at a fixed height, keeping the logo's own aspect ratio.
    val vb = svg.documentViewBox
    val aspect = if (vb != null && vb.height() > 0f) vb.width() / vb.height() else 1f
    // Width is clamped to 1..1024px. A 16:9 viewBox gives 455x256.
    val widthPx = (SVG_PX * aspect).toInt().coerceIn(1, SVG_PX * 4)
    svg.documentWidth = widthPx.toFloat()
    svg.documentHeight = SVG_PX.toFloat()
    val bmp = Bitmap.createBitmap(widthPx, SVG_PX, Bitmap.Config.ARGB_8888)
    svg.renderToCanvas(Canvas(bmp))
    bmp
  } catch (e: Exception) {
    null
  }
}
