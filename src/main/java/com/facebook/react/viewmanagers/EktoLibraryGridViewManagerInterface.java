/*
 * Declares what EktoLibraryGridViewManagerDelegate calls: two prop setters whose values may be
 * null, and jumpToIndex, which takes a grid index.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface EktoLibraryGridViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setCardType(T view, @Nullable String value);
  void setItems(T view, @Nullable ReadableArray value);
  void jumpToIndex(T view, int index);
}
