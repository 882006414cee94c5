/*
 * Exposes the guide view to React Native under the name EktoEpgView: setters and focusChannel
 * calls arrive through the generated delegate and are forwarded unchanged to the view, while the
 * view's two callbacks become onProgrammePressed and onVisibleWindow events sent with the view's
 * id.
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
import com.facebook.react.viewmanagers.EktoEpgViewManagerDelegate
import com.facebook.react.viewmanagers.EktoEpgViewManagerInterface

@ReactModule(name = EpgViewManager.REACT_CLASS)
class EpgViewManager : SimpleViewManager<EpgView>(), EktoEpgViewManagerInterface<EpgView> {
  companion object {
    const val REACT_CLASS = "EktoEpgView"
  }

  /**
   * Routes incoming props and calls from the generated interface back to this manager's overrides
   * below.
   */
  private val delegate = EktoEpgViewManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<EpgView> = delegate

  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(reactContext: ThemedReactContext): EpgView {
    val view = EpgView(reactContext)
    // view.id is read each time the callback fires, not captured here; the event carries only the
    // channel id.
    view.onProgrammePressed = { channelId ->
      dispatchViewEventInternal(
        reactContext,
        view.id,
        "onProgrammePressed",
        Arguments.createMap().apply { putString("channelId", channelId) },
      )
    }
    // Sends the visible index range and a time bound as given; no clamping or ordering check
    // happens here.
    view.onVisibleWindow = { firstIndex, lastIndex, untilMs ->
      dispatchViewEventInternal(
        reactContext,
        view.id,
        "onVisibleWindow",
        Arguments.createMap().apply {
          putInt("firstIndex", firstIndex)
          putInt("lastIndex", lastIndex)
          // WritableMap has no 64-bit integer setter, so the timestamp goes out as a double.
          putDouble("untilMs", untilMs.toDouble())
        },
      )
    }
    return view
  }

  override fun setChannels(view: EpgView, value: ReadableArray?) = view.setChannels(value)

  override fun setProgrammes(view: EpgView, value: ReadableArray?) = view.setProgrammes(value)

  override fun setLabels(view: EpgView, value: ReadableMap?) = view.setLabels(value)

  override fun setAnimationsDisabled(view: EpgView, value: Boolean) = view.setAnimationsDisabled(value)

  override fun focusChannel(view: EpgView, channelId: String?) = view.focusChannel(channelId)
}
