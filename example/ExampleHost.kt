// The example: plays React Native's part (and the TV's) for the app's native views, from a
// scenario file. Run: mvn -B -q test -Dtest=ExampleHost -Dscenario=example/guide.json
package example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.text.Cue
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.ui.CaptionStyleCompat
import com.brentvatne.exoplayer.EktoHlsExtractorFactory
import com.brentvatne.exoplayer.subtitles.EktoSubtitleView
import com.bumptech.glide.Glide
import com.eltevan.EktoViewsPackage
import com.eltevan.epg.HALF_HOUR_MS
import com.evnovik.blastedimage.BlastedGlideUrl
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.BridgelessTestContext
import stubs.RecordingEventDispatcher
import stubs.pressRemoteKey

/**
 * Runs under Robolectric with native graphics, so views draw real pixels into the frame bitmap
 * that screenshots save.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {
  /**
   * Gathers the events views dispatch through the test context built in createView; run prints
   * them after each step.
   */
  private val events = RecordingEventDispatcher()
  /**
   * How many of events.emitted are already printed, so each step prints only the events it caused.
   */
  private var printed = 0
  private lateinit var activity: Activity
  private lateinit var screen: FrameLayout
  /**
   * The bitmap that pass redraws the screen into; the first showScreen sizes it once.
   */
  private lateinit var frame: Bitmap
  /**
   * The manager and view from the latest view step; props, command and keys steps act on these,
   * and a later view step repoints both at its new view.
   */
  private var manager: ViewManager<View, *>? = null
  private var view: View? = null
  /**
   * Screenshots go under target/example, and the folder is created when the host is constructed.
   */
  private val outDir = File("target/example").apply { mkdirs() }

  @Test
  fun run() {
    // The scenario is a JSON array of step objects; without the system property the run fails at
    // once.
    val path = System.getProperty("scenario") ?: error("name a scenario: -Dscenario=example/guide.json")
    val steps = JSONArray(File(path).readText())
    for (i in 0 until steps.length()) {
      val step = steps.getJSONObject(i)
      try {
        runStep(step)
      } catch (e: Exception) {
        // The failure names the step by its 1-based number and its JSON, so a broken scenario line
        // is easy to find.
        throw IllegalStateException("step ${i + 1} $step: ${e.message}", e)
      }
      // drop(printed) skips what earlier steps printed; with 5 printed and 7 emitted, only the
      // last 2 print.
      for (e in events.emitted.drop(printed)) println("event ${e.name} ${e.data}")
      printed = events.emitted.size
    }
  }

  private fun runStep(step: JSONObject) {
    // The first key that matches, in this order, picks the step, so an object with both view and
    // props only creates the view.
    when {
      step.has("view") -> createView(step.getString("view"), step.optInt("width", 1920), step.optInt("height", 1080))
      // With no view step run yet, manager() fails with "create a view first" before view!! is
      // reached.
      step.has("props") -> manager().updateProperties(view!!, ReactStylesDiffMap(toMap(step.getJSONObject("props"))))
      // args may be left out; it defaults to an empty array.
      step.has("command") -> manager().receiveCommand(view!!, step.getString("command"), toArray(step.optJSONArray("args") ?: JSONArray()))
      step.has("keys") -> pressKeys(step.getJSONArray("keys"))
      step.has("wait") -> pass(step.getLong("wait"))
      step.has("screenshot") -> screenshot(step.getString("screenshot"))
      step.has("cues") -> showCues(step)
      step.has("hls") -> extractTracks(step.getString("hls"))
      step.has("glideUrl") -> loadGlideUrl(step.getString("glideUrl"), step.optString("cacheKey"))
      else -> error("no such step; use view, props, command, keys, wait, screenshot, cues, hls or glideUrl")
    }
  }

  /**
   * The latest created manager, or a readable error before any view exists.
   */
  private fun manager(): ViewManager<View, *> = manager ?: error("create a view first")

  /** A TV screen of that size in pixels, dark, with the view on it. */
  private fun showScreen(width: Int, height: Int) {
    // Only the first call builds the activity, so the first view, screenshot, cues or glideUrl
    // step fixes the screen and frame size; later sizes only size the views they add.
    if (::activity.isInitialized) return
    // At mdpi one dp is one pixel, so the configured window matches the bitmap's pixel size.
    RuntimeEnvironment.setQualifiers("w${width}dp-h${height}dp-mdpi")
    val controller = Robolectric.buildActivity(Activity::class.java)
    // The theme is set before setup() creates the activity, so the window has no action bar and
    // fills the screen.
    controller.get().setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
    activity = controller.setup().get()
    screen = FrameLayout(activity).apply { setBackgroundColor(Color.parseColor("#0A0414")) }
    activity.setContentView(screen)
    frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  }

  /**
   * The unchecked cast lets steps call updateProperties and receiveCommand on whichever manager
   * the package returns.
   */
  @Suppress("UNCHECKED_CAST")
  private fun createView(name: String, width: Int, height: Int) {
    showScreen(width, height)
    val host = BridgelessTestContext(activity, events)
    // Managers are matched by their React name, such as EktoLibraryGridView.
    val found = EktoViewsPackage().createViewManagers(host).firstOrNull { it.name == name }
      ?: error("no view manager named $name")
    manager = found as ViewManager<View, *>
    // Tag 1 and empty initial props: every prop comes from later props steps.
    val created = manager!!.createView(1, ThemedReactContext(host, activity, null, 1), ReactStylesDiffMap(JavaOnlyMap()), null, null)
    // The view id matches the tag because managers dispatch events for the view's id, as
    // LibraryGridViewManager does.
    created.id = 1
    screen.addView(created, FrameLayout.LayoutParams(width, height))
    view = created
    // Lets posted layout and the first draws run before the next step.
    pass(50)
  }

  /**
   * Keys reach the focused view as on a TV remote, out of touch mode, 300 ms apart; "DPAD_CENTER:hold"
   * holds the key down past the long-press timeout.
   */
  private fun pressKeys(keys: JSONArray) {
    val target = view ?: error("create a view first")
    // Focus is taken out of touch mode, as a remote's key would; 50 ms lets the focus change
    // settle.
    if (!target.hasFocus() || target.isInTouchMode) target.requestFocusFromTouch().also { pass(50) }
    for (i in 0 until keys.length()) {
      // Each key is NAME or NAME:hold, e.g. "DPAD_CENTER:hold" gives (DPAD_CENTER, hold) and
      // "DPAD_DOWN" gives (DPAD_DOWN, null).
      val (name, hold) = keys.getString(i).split(":").let { it[0] to it.getOrNull(1) }
      val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
      // Names are KeyEvent codes without the KEYCODE_ prefix; an unknown name maps to
      // KEYCODE_UNKNOWN and fails here, as does any suffix but hold.
      require(code != KeyEvent.KEYCODE_UNKNOWN && hold in listOf(null, "hold")) { "unknown key ${keys.getString(i)}" }
      // A hold passes twice the long-press timeout inside the callback given to pressRemoteKey;
      // other keys pass no time there.
      pressRemoteKey(activity, screen, code) { if (hold != null) pass(ViewConfiguration.getLongPressTimeout() * 2L) }
      pass(300)
    }
  }

  /**
   * Lets [ms] pass for the main looper, and as much real time for background loads; the screen
   * draws a frame every 50 ms, as a TV would while anything on it animates.
   */
  private fun pass(ms: Long) {
    var left = ms
    while (left > 0) {
      // Slices are at most 50 ms, e.g. 120 ms passes as 50, 50 and 20.
      val slice = minOf(left, 50L)
      // Real sleep gives background threads, such as image loads, time to progress while the main
      // looper's clock is paused.
      Thread.sleep(slice)
      // Advances the main looper's clock by the slice and runs whatever falls due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
      // Before any screen exists there is no frame to draw into.
      if (::frame.isInitialized) screen.draw(Canvas(frame))
      left -= slice
    }
  }

  private fun screenshot(name: String) {
    // A screenshot before any view still gets a 1920×1080 screen; 20 ms lets one more frame draw.
    showScreen(1920, 1080)
    pass(20)
    val file = File(outDir, name)
    // The PNG holds the frame pass drew last; PNG is lossless, so the quality argument has no
    // effect.
    file.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot ${file.path}")
  }

  /**
   * Adds a new full-screen subtitle view with the step's cues, without a player; each cues step
   * stacks another view on top.
   */
  private fun showCues(step: JSONObject) {
    showScreen(1920, 1080)
    val subtitles = EktoSubtitleView(activity)
    val cues = step.getJSONArray("cues")
    subtitles.setCues((0 until cues.length()).map { i ->
      val c = cues.getJSONObject(i)
      Cue.Builder().setText(c.getString("text")).apply {
        // line is a fraction of the view's height, e.g. 0.9 is 90% of the way down.
        if (c.has("line")) setLine(c.getDouble("line").toFloat(), Cue.LINE_TYPE_FRACTION)
        if (c.has("position")) setPosition(c.getDouble("position").toFloat())
        if (c.has("size")) setSize(c.getDouble("size").toFloat())
        // An absolute text size is in pixels.
        if (c.has("textSize")) setTextSize(c.getDouble("textSize").toFloat(), Cue.TEXT_SIZE_TYPE_ABSOLUTE)
      }.build()
    })
    // Missing colors default to white text on black, with a transparent window.
    step.optJSONObject("style")?.let { s ->
      val edges = listOf("none", "outline", "dropShadow", "raised", "depressed")
      subtitles.setStyle(CaptionStyleCompat(
        Color.parseColor(s.optString("foreground", "#FFFFFF")),
        Color.parseColor(s.optString("background", "#000000")),
        Color.parseColor(s.optString("window", "#00000000")),
        edges.indexOf(s.optString("edgeType", "none")).also { require(it >= 0) { "edgeType is one of $edges" } },
        Color.parseColor(s.optString("edgeColor", "#000000")),
        null,
      ))
    }
    // The four numbers go to setEdgeGeometry in the order given.
    step.optJSONArray("edgeGeometry")?.let { g ->
      subtitles.setEdgeGeometry(g.getDouble(0).toFloat(), g.getDouble(1).toFloat(), g.getDouble(2).toFloat(), g.getDouble(3).toFloat())
    }
    screen.addView(subtitles, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    pass(20)
  }

  /** Runs a TS segment through the factory with an empty caption list and prints its tracks. */
  private fun extractTracks(path: String) {
    val bytes = File(path).readBytes()
    // The whole file is read as the input; the Uri only names it.
    val source = ByteArrayDataSource(bytes).apply { open(DataSpec(Uri.parse(path))) }
    val input = DefaultExtractorInput(source, 0, bytes.size.toLong())
    // An empty caption list is passed, the case HlsExtractorTest checks against null.
    val extractor = EktoHlsExtractorFactory().createExtractor(
      Uri.parse(path), Format.Builder().build(), emptyList(), TimestampAdjuster(0), emptyMap(), input, PlayerId.UNSET)
    extractor.init(object : ExtractorOutput {
      override fun track(id: Int, type: Int): TrackOutput {
        // Each track is printed as the extractor declares it, with a type name such as video or
        // text.
        println("track $id type ${androidx.media3.common.util.Util.getTrackTypeString(type)}")
        return object : TrackOutput {
          override fun format(format: Format) = println("track $id format ${format.sampleMimeType}")
          // Sample bytes are read into a throwaway buffer so extraction can move on; only the
          // count read goes back.
          override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int =
            input.read(ByteArray(length), 0, length)
          override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) = data.skipBytes(length)
          override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {}
        }
      }
      override fun endTracks() = println("tracks ended")
      override fun seekMap(seekMap: SeekMap) {}
    })
    // read reports whether input remains, so the loop runs the whole segment.
    while (extractor.read(input)) Unit
  }

  private fun loadGlideUrl(url: String, cacheKey: String) {
    showScreen(1920, 1080)
    val image = ImageView(activity)
    screen.addView(image, FrameLayout.LayoutParams(480, 270))
    // The URL and cacheKey go to BlastedGlideUrl, whose printed cacheKey is the key Glide caches
    // the image under.
    val glideUrl = BlastedGlideUrl(url, cacheKey)
    println("glide key ${glideUrl.cacheKey}")
    // The load is asynchronous; a following wait step gives it real time, since pass sleeps.
    Glide.with(image).load(glideUrl).into(image)
  }

  /**
   * Turns a step's JSON into the bridge map the managers read, recursing through put and toArray.
   */
  private fun toMap(json: JSONObject): JavaOnlyMap = JavaOnlyMap().apply {
    for (key in json.keys()) put(this, key, json.get(key))
  }

  private fun toArray(json: JSONArray): JavaOnlyArray = JavaOnlyArray().apply {
    for (i in 0 until json.length()) add(this, json.get(i))
  }

  private fun put(map: JavaOnlyMap, key: String, value: Any) = when (value) {
    is JSONObject -> map.putMap(key, toMap(value))
    is JSONArray -> map.putArray(key, toArray(value))
    is Boolean -> map.putBoolean(key, value)
    is Number -> map.putDouble(key, value.toDouble())
    // A JSON null is the JSONObject.NULL object, matched by equality, and becomes a null entry.
    JSONObject.NULL -> map.putNull(key)
    else -> slotTime(value.toString())?.let { map.putDouble(key, it) } ?: map.putString(key, value.toString())
  }

  /** "slot+90m": 90 minutes after the start of the current half hour, in epoch ms, so a guide stays current. */
  private fun slotTime(text: String): Double? {
    // Only a whole match with a signed count counts: "slot-30m" gives -30, while "slot90m" has no
    // sign and stays a string.
    val minutes = Regex("""slot([+-]\d+)m""").matchEntire(text)?.groupValues?.get(1)?.toLong() ?: return null
    val now = System.currentTimeMillis()
    // now minus now % HALF_HOUR_MS is the latest multiple of it since the epoch; with a 1,800,000
    // ms slot, now 4,000,000 gives 3,600,000, and slot+90m adds 5,400,000 for 9,000,000.
    return (now - now % HALF_HOUR_MS + minutes * 60_000L).toDouble()
  }

  /**
   * The array form of put, without the slot-time case: string elements always stay strings.
   */
  private fun add(array: JavaOnlyArray, value: Any) = when (value) {
    is JSONObject -> array.pushMap(toMap(value))
    is JSONArray -> array.pushArray(toArray(value))
    is Boolean -> array.pushBoolean(value)
    is Number -> array.pushDouble(value.toDouble())
    JSONObject.NULL -> array.pushNull()
    else -> array.pushString(value.toString())
  }
}
