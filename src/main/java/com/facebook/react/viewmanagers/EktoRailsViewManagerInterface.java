/*
 * Declares the two setters that EktoRailsViewManagerDelegate calls for the options and rails
 * props. Both values may be null.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface EktoRailsViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setOptions(T view, @Nullable ReadableMap value);
  void setRails(T view, @Nullable ReadableArray value);
}
