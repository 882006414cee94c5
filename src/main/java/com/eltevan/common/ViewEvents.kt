package com.eltevan.common

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper

/**
 * Convenience helper: build a `WritableMap` from [builder] and dispatch it as a [MapEvent]
 * on [viewId] with [eventName].
 */
fun dispatchViewEvent(
    context: ReactContext,
    viewId: Int,
    eventName: String,
    builder: WritableMap.() -> Unit,
) {
    // Each call builds a fresh map, so two dispatched events never share one payload.
    dispatchViewEventInternal(
        context = context,
        viewId = viewId,
        eventName = eventName,
        data = Arguments.createMap().apply(builder),
    )
}

/**
 * Dispatches [data] as a [MapEvent]; does nothing when no event dispatcher exists for [viewId].
 */
fun dispatchViewEventInternal(
    context: ReactContext,
    viewId: Int,
    eventName: String,
    data: WritableMap,
) {
    // A view with no dispatcher for its tag gets no event, and the built map is dropped.
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(context, viewId) ?: return
    val surfaceId = UIManagerHelper.getSurfaceId(context)
    dispatcher.dispatchEvent(MapEvent(surfaceId, viewId, eventName, data))
}
