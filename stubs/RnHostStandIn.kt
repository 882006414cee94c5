// Stand-in for React Native's host side: a bridgeless React context that provides an EventDispatcher,
// which records each event a view sends (view id, name, payload) instead of handing it to JavaScript.
package stubs

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.BatchEventDispatchedListener
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherListener
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTModernEventEmitter

data class Emitted(val surfaceId: Int, val viewTag: Int, val name: String, val data: WritableMap?)

/** Records events; reads each one's payload the way the real dispatcher does (Event.dispatchModern). */
class RecordingEventDispatcher : EventDispatcher {
  val events = mutableListOf<Event<*>>()
  val emitted = mutableListOf<Emitted>()

  private val emitter = object : RCTModernEventEmitter {
    override fun receiveEvent(surfaceId: Int, targetTag: Int, eventName: String, params: WritableMap?) {
      emitted += Emitted(surfaceId, targetTag, eventName, params)
    }

    override fun receiveEvent(
        surfaceId: Int, targetTag: Int, eventName: String, canCoalesceEvent: Boolean,
        customCoalesceKey: Int, params: WritableMap?, category: Int,
    ) {
      emitted += Emitted(surfaceId, targetTag, eventName, params)
    }

    override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) {
      emitted += Emitted(-1, targetTag, eventName, params)
    }

    override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
  }

  override fun dispatchEvent(event: Event<*>) {
    events += event
    event.dispatchModern(emitter)
  }

  override fun dispatchAllEvents() {}
  override fun addListener(listener: EventDispatcherListener) {}
  override fun removeListener(listener: EventDispatcherListener) {}
  override fun addBatchEventDispatchedListener(listener: BatchEventDispatchedListener) {}
  override fun removeBatchEventDispatchedListener(listener: BatchEventDispatchedListener) {}
  override fun onCatalystInstanceDestroyed() {}
}

/** ReactApplicationContext is abstract in 0.81; BridgeReactContext is its public concrete subclass. */
class BridgelessTestContext(base: Context, private val dispatcher: EventDispatcher) :
    BridgeReactContext(base), EventDispatcherProvider {
  override fun isBridgeless(): Boolean = true

  override fun getEventDispatcher(): EventDispatcher = dispatcher
}

