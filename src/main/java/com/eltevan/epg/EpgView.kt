/*
 * Supplies the surface with a theme scaled by the device's screen density.
 */
package com.eltevan.epg

import android.content.Context

class EpgView(context: Context) : EpgSurface(
  context, EpgTheme(context.resources.displayMetrics.density)
)
