// Stand-in for the TV's input dispatch: a remote key reaches the activity's window as on the device,
// with the focus move that the window makes for an arrow no view takes (Robolectric's
// Activity.dispatchKeyEvent leaves that step out).
package stubs

import android.app.Activity
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View

private val focusDirections = mapOf(
  KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
  KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
)

/** Presses [code] on [activity], whose content is [root], runs [whileHeld], and releases it. */
fun pressRemoteKey(activity: Activity, root: View, code: Int, whileHeld: () -> Unit = {}) {
  val now = SystemClock.uptimeMillis()
  val handled = activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
  val direction = focusDirections[code]
  val focused = root.findFocus()
  if (!handled && direction != null && focused != null) focused.focusSearch(direction)?.requestFocus(direction)
  whileHeld()
  activity.dispatchKeyEvent(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
}
