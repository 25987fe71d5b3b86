/*
 * Draws CarArtView off-screen at a fixed 200x400 for five cases and logs pixel statistics for each
 * one, then closes itself. The cases are no SoC while offline, then 8, 18, 60 and 100 percent
 * while online. Each view is placed in a FrameLayout that is measured and laid out exactly before
 * drawing, because a view that is never attached has no size. For each bitmap it counts
 * fill-colored pixels, reads the color at the fill midpoint and counts near-white rim pixels.
 */
package com.symetra.collector

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout

/** Renders CarArtView for several SoC/online states off-screen and logs pixel statistics. */
class ArtProbeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val w = 200; val h = 400
        // A null soc exercises the no-reading path; later it is treated as 0 percent.
        val cases = listOf<Pair<Float?, Boolean>>(null to false, 8f to true, 18f to true, 60f to true, 100f to true)
        for ((soc, online) in cases) {
            val v = CarArtView(this)
            v.soc = soc; v.online = online
            val frame = FrameLayout(this).apply { addView(v, FrameLayout.LayoutParams(w, h)) }
            frame.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            frame.layout(0, 0, w, h)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            frame.draw(Canvas(bmp))
            // Count green-ish or amber fill pixels and remember the first one found.
            var filled = 0; var sampleColor = 0
            for (y in 0 until h) for (x in 0 until w) {
                val c = bmp.getPixel(x, y)
                val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
                // && binds tighter than ||. The first test catches greens (g>90, r<200, b<160) and
                // the second catches ambers (r>200, g>150, b<120).
                if (g > 90 && r < 200 && b < 160 || (r > 200 && g > 150 && b < 120)) {
                    filled++; if (sampleColor == 0) sampleColor = c
                }
            }
            // Sample the pack's center column halfway up the fill level, or just above the bottom when nearly empty.
            val r = v.packRect
            val pct = ((soc ?: 0f) / 100f).coerceIn(0f, 1f)
            val fillTop = r.bottom - r.height() * pct
            // Example: packRect bottom 350 and height 200 with soc 60 give pct 0.6, fillTop 230
            // and midY 290. A null soc gives pct 0, so sampling happens 2px above the bottom.
            val midY = if (pct > 0.02f) (r.bottom + fillTop) / 2f else r.bottom - 2
            // Coercing keeps the sample inside the bitmap even if packRect extends past it.
            val filledMid = bmp.getPixel(r.centerX().toInt().coerceIn(0, w-1), midY.toInt().coerceIn(0, h-1))
            // Outline coverage: count near-white pixels between 8% and 95% of the height.
            var rim = 0
            // With h=400 this scans rows 32 through 380 and skips the top and bottom margins.
            for (y in (h*0.08f).toInt().coerceIn(0,h-1)..(h*0.95f).toInt().coerceIn(0,h-1)) for (x in 0 until w) {
                val c = bmp.getPixel(x, y); val r2=Color.red(c); val g2=Color.green(c); val b2=Color.blue(c)
                if (r2>200 && g2>200 && b2>200) rim++
            }
            // Masking the alpha byte makes the "bottom" color print as six hex digits.
            Log.i("SymeTra/art", "soc=${soc} online=$online filled=$filled bottom=#%06X rim=$rim".format(filledMid and 0xFFFFFF))
        }
        finish()
    }
}
