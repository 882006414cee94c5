/*
 * Connects RailsView to React Native. The generated delegate routes the rails and options props to
 * setRails and setOptions, and createViewInstance turns the view's three callbacks into view
 * events. Press and long-press events carry railId and itemId, and row selection carries the
 * selected row index.
 */
package com.eltevan.rails

import com.eltevan.common.dispatchViewEventInternal
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.viewmanagers.EktoRailsViewManagerDelegate
import com.facebook.react.viewmanagers.EktoRailsViewManagerInterface

@ReactModule(name = RailsViewManager.REACT_CLASS)
class RailsViewManager :
  SimpleViewManager<RailsView>(),
  EktoRailsViewManagerInterface<RailsView> {

  companion object {
    const val REACT_CLASS = "EktoRailsView"
  }

  private val delegate = EktoRailsViewManagerDelegate<RailsView, RailsViewManager>(this)

  override fun getDelegate(): ViewManagerDelegate<RailsView> = delegate
  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(reactContext: ThemedReactContext): RailsView {
    return RailsView(reactContext).apply {
      // Inside apply, id is the RailsView's own view id, so each event reaches the component that
      // owns this instance.
      onCardPressed = { railId, itemId ->
        dispatchViewEventInternal(
          reactContext,
          id,
          "onCardPressed",
          Arguments.createMap().apply {
            putString("railId", railId)
            putString("itemId", itemId)
          },
        )
      }
      onCardLongPressed = { railId, itemId ->
        dispatchViewEventInternal(
          reactContext,
          id,
          "onCardLongPressed",
          Arguments.createMap().apply {
            putString("railId", railId)
            putString("itemId", itemId)
          },
        )
      }
      // RailsView invokes this only for non-negative row positions.
      onVisibleRails = { selectedIndex ->
        dispatchViewEventInternal(
          reactContext,
          id,
          "onVisibleRails",
          Arguments.createMap().apply {
            putInt("selectedIndex", selectedIndex)
          },
        )
      }
    }
  }

  // MARK: - Props

  override fun setRails(view: RailsView, value: ReadableArray?) {
    // RailsView rebinds every row if the count or order of ids changes, and otherwise only the
    // rails that differ.
    view.setRails(parseRails(value))
  }

  override fun setOptions(view: RailsView, value: ReadableMap?) {
    // A null map is ignored, but any non-null map rebinds every row, even if it has none of the
    // known keys.
    view.setOptions(value)
  }

}
