package com.eltevan.epg

/** Length of one filler cell: one hour. */
private const val FILLER_CELL_MS = 60L * 60L * 1000L
