/*
 * Exposes LibraryGridView to React Native as EktoLibraryGridView: the delegate routes the cardType
 * and items props and the jumpToIndex command to the overrides here, which forward to the view.
 * Card presses and long presses become onCardPressed and onCardLongPressed events that carry the
 * itemId and are dispatched for the view's id.
 */
package com.eltevan.rails

import com.eltevan.common.dispatchViewEvent
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.viewmanagers.EktoLibraryGridViewManagerDelegate
import com.facebook.react.viewmanagers.EktoLibraryGridViewManagerInterface

@ReactModule(name = LibraryGridViewManager.REACT_CLASS)
class LibraryGridViewManager :
  SimpleViewManager<LibraryGridView>(),
  EktoLibraryGridViewManagerInterface<LibraryGridView> {

  companion object {
    const val REACT_CLASS = "EktoLibraryGridView"
  }

  private val delegate = EktoLibraryGridViewManagerDelegate<LibraryGridView, LibraryGridViewManager>(this)

  override fun getDelegate(): ViewManagerDelegate<LibraryGridView> = delegate
  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(reactContext: ThemedReactContext): LibraryGridView {
    return LibraryGridView(reactContext).apply {
      // id is read when the event fires, so it is whatever id the view holds by then.
      onCardPressed = { itemId -> dispatchViewEvent(reactContext, id, "onCardPressed") { putString("itemId", itemId) } }
      onCardLongPressed = { itemId -> dispatchViewEvent(reactContext, id, "onCardLongPressed") { putString("itemId", itemId) } }
    }
  }

  override fun setCardType(view: LibraryGridView, value: String?) = view.setCardType(value)

  override fun setItems(view: LibraryGridView, value: ReadableArray?) = view.setItems(parseItems(value))

  override fun jumpToIndex(view: LibraryGridView, index: Int) = view.jumpToIndex(index)
}
