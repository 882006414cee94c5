package com.eltevan.common

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**
 * Generic [Event] carrying an arbitrary [WritableMap] payload under the given event [name].
 * Concrete view managers route through the [dispatchViewEvent] helper.
 */
internal class MapEvent(
    surfaceId: Int,
    viewId: Int,
    private val name: String,
    private val data: WritableMap,
) : Event<MapEvent>(surfaceId, viewId) {

    override fun getEventName(): String = name

    /**
     * Returns the same map given at construction, so later changes to it show here.
     */
    override fun getEventData(): WritableMap = data
}
