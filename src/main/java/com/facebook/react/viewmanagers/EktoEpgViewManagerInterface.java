/*
 * Lists the prop setters and the focusChannel command that EktoEpgViewManagerDelegate calls by
 * prop or command name.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface EktoEpgViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  /**
   * Takes a primitive because the delegate turns a null value into false before calling.
   */
  void setAnimationsDisabled(T view, boolean value);
  void setChannels(T view, @Nullable ReadableArray value);
  void setLabels(T view, @Nullable ReadableMap value);
  void setProgrammes(T view, @Nullable ReadableArray value);
  void focusChannel(T view, String id);
}
