package com.symetra.collector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** A car seen from above with its battery pack filled to the SoC. */
class CarArtView(context: Context) : View(context) {
    /** State of charge in percent; null draws an empty pack. */
    var soc: Float? = null
        set(v) { field = v; invalidate() }
    /** Offline draws the fill grey instead of green/amber. */
    var online: Boolean = false
        set(v) { field = v; invalidate() }

    /** The battery pack's rectangle in view coordinates. */
    val packRect = RectF()

    private val dp = resources.displayMetrics.density
    private val body = RectF()
    private val fill = RectF()

    // Outline colours are near-white or grey-blue (blue >= 160), so they never count as fill.
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f * dp; color = 0xFFF1F5F9.toInt(); strokeCap = Paint.Cap.ROUND
    }
    private val packLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.5f * dp; color = 0xFFCBD5E1.toInt()
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutArt(w.toFloat(), h.toFloat())
    }

    // Body is twice as long as wide, centred, and fits 76% of the width and 90% of the height.
    private fun layoutArt(w: Float, h: Float) {
        val bw = minOf(w * 0.76f, h * 0.9f / 2f); val bh = bw * 2f
        body.set((w - bw) / 2f, (h - bh) / 2f, (w + bw) / 2f, (h + bh) / 2f)
        packRect.set(body.left + bw * 0.2f, body.top + bh * 0.3f, body.right - bw * 0.2f, body.top + bh * 0.78f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (body.isEmpty) layoutArt(width.toFloat(), height.toFloat())
        val bw = body.width()
        canvas.drawRoundRect(body, bw * 0.3f, bw * 0.3f, line)
        // Pack fill from the bottom up to the SoC, then its border on top.
        val s = soc ?: 0f
        val pct = (s / 100f).coerceIn(0f, 1f)
        if (pct > 0f) {
            fillPaint.color = when {
                !online -> 0xFF9CA3AF.toInt()
                s < 20f -> 0xFFF59E0B.toInt()
                else -> 0xFF22C55E.toInt()
            }
            fill.set(packRect.left, packRect.bottom - packRect.height() * pct, packRect.right, packRect.bottom)
            canvas.drawRect(fill, fillPaint)
        }
        canvas.drawRoundRect(packRect, 3f * dp, 3f * dp, packLine)
    }
}
