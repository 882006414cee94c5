/*
 * Registers the app's native views with React Native: it supplies no native modules and returns
 * one new instance of each of four view managers, which a host such as ExampleHost's view step
 * then picks from by name.
 */
package com.eltevan

import com.eltevan.epg.EpgViewManager
import com.eltevan.epg.MiniEpgViewManager
import com.eltevan.rails.LibraryGridViewManager
import com.eltevan.rails.RailsViewManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** What React Native starts: hands it every view manager of the app's native side. */
class EktoViewsPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()

  /**
   * Each call builds fresh managers.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(EpgViewManager(), MiniEpgViewManager(), RailsViewManager(), LibraryGridViewManager())
}
