/*
 * Hands the options and rails props from React Native to an EktoRailsViewManagerInterface view
 * manager, and passes every other prop to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

public class EktoRailsViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends com.facebook.react.uimanager.LayoutShadowNode> & EktoRailsViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public EktoRailsViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  /**
   * There is no receiveCommand override, so command handling is whatever BaseViewManagerDelegate
   * provides.
   */
  @Override
  public void setProperty(T view, String propName, Object value) {
    switch (propName) {
      case "options":
        // Values are cast without any check, so null reaches setOptions and setRails as null.
        mViewManager.setOptions(view, (ReadableMap) value);
        break;
      case "rails":
        mViewManager.setRails(view, (ReadableArray) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
}
