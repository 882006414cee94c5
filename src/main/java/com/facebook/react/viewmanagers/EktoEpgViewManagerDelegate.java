/*
 * Routes props and commands from React Native, by name, to the matching methods of a view manager
 * that implements EktoEpgViewManagerInterface. Prop names it does not know go to the base
 * delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

public class EktoEpgViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends com.facebook.react.uimanager.LayoutShadowNode> & EktoEpgViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public EktoEpgViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, Object value) {
    switch (propName) {
      case "animationsDisabled":
        // A missing or cleared prop arrives as null and becomes false instead of being unboxed.
        mViewManager.setAnimationsDisabled(view, value == null ? false : (boolean) value);
        break;
      case "channels":
        mViewManager.setChannels(view, (ReadableArray) value);
        break;
      case "labels":
        mViewManager.setLabels(view, (ReadableMap) value);
        break;
      case "programmes":
        mViewManager.setProgrammes(view, (ReadableArray) value);
        break;
      // Any prop name not matched above is passed to BaseViewManagerDelegate unchanged.
      default:
        super.setProperty(view, propName, value);
    }
  }

  @Override
  public void receiveCommand(T view, String commandName, ReadableArray args) {
    switch (commandName) {
      case "focusChannel":
        // The channel id is read from the first argument. Command names other than focusChannel
        // are ignored without error.
        mViewManager.focusChannel(view, args.getString(0));
        break;
    }
  }
}
