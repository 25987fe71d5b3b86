package com.symetra.collector

import android.content.Context
import android.graphics.Typeface

/** Typefaces for drawn text; no font file ships, so the system typeface in the given style. */
object Fonts {
    @Suppress("UNUSED_PARAMETER")
    fun weight(context: Context, style: Int): Typeface = Typeface.defaultFromStyle(style)
}
