/*
 * Exposes MiniEpgView to React Native as the native component named by REACT_CLASS. The generated
 * delegate receives props by name and calls the setter overrides below, and each setter passes its
 * value straight to the view. createViewInstance wires the view's Kotlin callbacks to React
 * events: each callback builds a map and dispatches it under the view's id.
 */
package com.eltevan.epg

import com.eltevan.common.dispatchViewEventInternal
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.viewmanagers.EktoMiniEpgViewManagerDelegate
import com.facebook.react.viewmanagers.EktoMiniEpgViewManagerInterface

// --- Fabric wiring, mirroring the full EpgViewManager ---

@ReactModule(name = MiniEpgViewManager.REACT_CLASS)
class MiniEpgViewManager : SimpleViewManager<MiniEpgView>(), EktoMiniEpgViewManagerInterface<MiniEpgView> {
    companion object { const val REACT_CLASS = "EktoMiniEpgView" }

    /**
     * Routes incoming props by name to this manager's overrides.
     */
    private val delegate = EktoMiniEpgViewManagerDelegate<MiniEpgView, MiniEpgViewManager>(this)
    override fun getDelegate(): ViewManagerDelegate<MiniEpgView> = delegate
    override fun getName(): String = REACT_CLASS

    override fun createViewInstance(reactContext: ThemedReactContext): MiniEpgView {
        val view = MiniEpgView(reactContext)
        // view.id is read when the event fires, not here, so it is the id the view has at dispatch
        // time.
        view.onProgrammePressed = { channelId ->
            dispatchViewEventInternal(reactContext, view.id, "onProgrammePressed", Arguments.createMap().apply {
                putString("channelId", channelId)
            })
        }
        view.onVisibleWindow = { first, last, until ->
            dispatchViewEventInternal(reactContext, view.id, "onVisibleWindow", Arguments.createMap().apply {
                putInt("firstIndex", first)
                putInt("lastIndex", last)
                // Sent as a double because JavaScript numbers are doubles, so the millisecond
                // timestamp is not narrowed to an int.
                putDouble("untilMs", until.toDouble())
            })
        }
        view.onHighlightChanged = { channelId, programmeId ->
            dispatchViewEventInternal(reactContext, view.id, "onHighlightChanged", Arguments.createMap().apply {
                putString("channelId", channelId)
                // A null programme, which the view sends when a gap is highlighted, reaches
                // JavaScript as an empty string.
                putString("programmeId", programmeId ?: "")
            })
        }
        view.onEdgeLeft = { channelId ->
            dispatchViewEventInternal(reactContext, view.id, "onEdgeLeft", Arguments.createMap().apply {
                putString("channelId", channelId)
            })
        }
        return view
    }

    /**
     * Array and map props may be null and are passed to the view as they are.
     */
    override fun setChannels(view: MiniEpgView, value: ReadableArray?) { view.setChannels(value) }
    override fun setProgrammes(view: MiniEpgView, value: ReadableArray?) { view.setProgrammes(value) }
    override fun setLabels(view: MiniEpgView, value: ReadableMap?) { view.setLabels(value) }
    override fun setAnimationsDisabled(view: MiniEpgView, value: Boolean) { view.setAnimationsDisabled(value) }
    override fun setPlayingChannelId(view: MiniEpgView, value: String?) { view.setPlayingChannelId(value) }
    override fun focusChannel(view: MiniEpgView, channelId: String?) { view.focusChannel(channelId) }
}
