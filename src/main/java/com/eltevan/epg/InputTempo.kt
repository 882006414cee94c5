package com.eltevan.epg

// Cadence of remote-control input.
enum class InputTempo { DELIBERATE, RAPID, HELD }
