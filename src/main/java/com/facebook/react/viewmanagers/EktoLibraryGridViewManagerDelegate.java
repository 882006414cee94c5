/*
 * Maps the cardType and items props and the jumpToIndex command from React Native onto an
 * EktoLibraryGridViewManagerInterface view manager. All other props go to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

public class EktoLibraryGridViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends com.facebook.react.uimanager.LayoutShadowNode> & EktoLibraryGridViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public EktoLibraryGridViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, Object value) {
    switch (propName) {
      case "cardType":
        // A null value passes through the cast unchanged, so setCardType can receive null.
        mViewManager.setCardType(view, (String) value);
        break;
      case "items":
        mViewManager.setItems(view, (ReadableArray) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }

  @Override
  public void receiveCommand(T view, String commandName, ReadableArray args) {
    switch (commandName) {
      case "jumpToIndex":
        // The target index is the first argument, read as an int. Any other command name does
        // nothing.
        mViewManager.jumpToIndex(view, args.getInt(0));
        break;
    }
  }
}
