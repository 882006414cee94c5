package com.eltevan

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BridgelessTestContext
import stubs.RecordingEventDispatcher
import stubs.pressRemoteKey

/** Mounts views as React Native does, through the package's managers, on a TV screen of mdpi pixels. */
class TestHost(width: Int = 1920, height: Int = 1080) {
  private val recorder = RecordingEventDispatcher()
  val activity: Activity
  val screen: FrameLayout
  private val reactContext: BridgelessTestContext

  init {
    RuntimeEnvironment.setQualifiers("w${width}dp-h${height}dp-mdpi")
    val controller = Robolectric.buildActivity(Activity::class.java)
    controller.get().setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
    activity = controller.setup().get()
    screen = FrameLayout(activity)
    activity.setContentView(screen)
    reactContext = BridgelessTestContext(activity, recorder)
  }

  private val managers = EktoViewsPackage().createViewManagers(reactContext)

  inner class Mounted<V : View>(private val manager: ViewManager<V, *>, val view: V) {
    fun props(vararg props: Pair<String, Any?>) {
      manager.updateProperties(view, ReactStylesDiffMap(rn(mapOf(*props)) as JavaOnlyMap))
      idle(20)
    }

    fun command(name: String, vararg args: Any) = manager.receiveCommand(view, name, rn(args.toList()) as JavaOnlyArray)
  }

  @Suppress("UNCHECKED_CAST")
  fun <V : View> mount(name: String): Mounted<V> {
    val manager = managers.first { it.name == name } as ViewManager<V, *>
    val view = manager.createView(7, ThemedReactContext(reactContext, activity, null, 1), ReactStylesDiffMap(JavaOnlyMap()), null, null)
    view.id = 7
    screen.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    idle(20)
    return Mounted(manager, view)
  }

  /** Payloads of the events named [name] that the host received, oldest first. */
  fun events(name: String): List<ReadableMap> = recorder.emitted.filter { it.name == name }.map { it.data!! }

  /** Lets [ms] pass on the main looper and, for background loads, in real time. */
  fun idle(ms: Long) {
    var left = ms
    while (left > 0) {
      val slice = minOf(left, 20L)
      Thread.sleep(slice)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
      left -= slice
    }
  }

  /** Remote keys, [gapMs] apart. */
  fun keys(vararg codes: Int, gapMs: Long = 300) {
    for (code in codes) {
      pressRemoteKey(activity, screen, code)
      idle(gapMs)
    }
  }

  /** Draws [view] into a bitmap, keeping the texts drawn. */
  fun draw(view: View = screen): TextCanvas = TextCanvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)).also { view.draw(it) }
}

/** A canvas that keeps every plain text drawn on it. */
class TextCanvas(val bitmap: Bitmap) : Canvas(bitmap) {
  val texts = mutableListOf<String>()

  override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
    texts += text
    super.drawText(text, x, y, paint)
  }

  override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) {
    texts += text.subSequence(start, end).toString()
    super.drawText(text, start, end, x, y, paint)
  }
}

/** Props as React Native hands them over: maps and lists become JavaOnlyMap and JavaOnlyArray. */
fun rn(value: Any?): Any? = when (value) {
  is Map<*, *> -> JavaOnlyMap.of(*value.flatMap { listOf(it.key, rn(it.value)) }.toTypedArray())
  is List<*> -> JavaOnlyArray.from(value.map(::rn))
  else -> value
}

/** This view and every view below it. */
fun View.tree(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

/** A PNG of one colour. */
fun solidPng(width: Int, height: Int, color: Int): ByteArray = ByteArrayOutputStream().also {
  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/** A loopback HTTP server for images: path -> bytes; any other path is a 404. Counts the requests. */
class ImageServer(private val files: Map<String, ByteArray>) {
  val requests = mutableListOf<String>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val path = exchange.requestURI.path
      synchronized(requests) { requests += path }
      val body = files[path]
      exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
      body?.let { exchange.responseBody.write(it) }
      exchange.close()
    }
    start()
  }

  fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  fun stop() = server.stop(0)
}
