package com.symetra.collector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.ceil

class ModuleTempsView(context: Context) : View(context) {

    // Number of temperature cells shown for the battery type while no readings are set.
    private fun defaultTempCount(): Int = when (batteryId.lowercase()) {
        "netax_smart", "lfp" -> 18
        else -> 16
    }

    // All temperature readings (T1 through Tn)
    var temps: List<Double> = emptyList()
        set(v) {
            // Only a change in count can change the row count and height, so a same-size update
            // just redraws.
            val sizeChanged = field.size != v.size
            field = v
            if (sizeChanged) requestLayout()
            invalidate()
        }

    // Battery type, used to pick the default cell count
    var batteryId: String = "nmc"
        set(v) {
            // The battery type sets the default cell count when no readings are set, so the height
            // may change.
            field = v
            requestLayout()
            invalidate()
        }

    // Uses the actual readings when present, otherwise the default count
    fun getTempItemCount(): Int = if (temps.isNotEmpty()) temps.size else defaultTempCount()

    private val density = resources.displayMetrics.density
    private val scaledDensity = resources.displayMetrics.scaledDensity

    private fun dp(v: Float): Float = v * density
    private fun sp(v: Float): Float = v * scaledDensity

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#080E16")
    }

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    private val labelTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        color = Color.parseColor("#94A3B8")
    }

    private val tempTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.RIGHT
        color = Color.WHITE
        isFakeBoldText = true
    }

    private val rectF = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)

        // The width floor of 70dp keeps the column maths from using a negative or tiny width.
        val availableW = maxOf(dp(70f), (width - paddingLeft - paddingRight).toFloat())
        val targetBoxW = dp(46f)
        val gapX = dp(3f)
        val gapY = dp(3.5f)

        // Example: 300dp available gives (300+3)/(46+3)=6.18, so 6 columns. 18 cells then need 3
        // rows, and the height is 3*24 + 2*3.5 + 3.5 = 82.5dp plus padding.
        val columns = maxOf(2, ((availableW + gapX) / (targetBoxW + gapX)).toInt())
        val rows = ceil(getTempItemCount().toDouble() / columns).toInt()

        val boxH = dp(24f)
        // Extra room so the thicker max/min border stroke is not clipped
        val highlightClearance = dp(3.5f)
        val totalHeight = ceil(rows * boxH + (rows - 1) * gapY + paddingTop + paddingBottom + highlightClearance).toInt()

        setMeasuredDimension(width, totalHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val count = getTempItemCount()
        if (count == 0) return

        val availableW = width.toFloat() - paddingLeft - paddingRight
        // The same gaps as onMeasure, so the drawn columns and rows fit the measured height.
        val gapX = dp(3f)
        val gapY = dp(3.5f)
        val targetBoxW = dp(46f)

        val columns = maxOf(2, ((availableW + gapX) / (targetBoxW + gapX)).toInt())
        // Boxes stretch to fill the row. Example: 300dp with 6 columns and 3dp gaps gives
        // (300-15)/6 = 47.5dp each.
        val boxW = (availableW - (columns - 1) * gapX) / columns
        val boxH = dp(24f)

        val maxTemp = temps.maxOrNull()
        val minTemp = temps.minOrNull()
        // Highlights need a real spread. If all readings are equal, no cell is marked. On ties,
        // every cell equal to the max or min is marked.
        val hasValidDiff = maxTemp != null && minTemp != null && maxTemp > minTemp

        val regularTypeface = Fonts.weight(context, Typeface.NORMAL)
        val boldTypeface = Fonts.weight(context, Typeface.BOLD)

        labelTextPaint.typeface = regularTypeface
        labelTextPaint.textSize = sp(8.5f)

        tempTextPaint.typeface = boldTypeface
        tempTextPaint.textSize = sp(10.0f)

        for (i in 0 until count) {
            val row = i / columns
            val col = i % columns

            val x = paddingLeft + col * (boxW + gapX)
            val y = paddingTop + row * (boxH + gapY)

            // With no readings, the default number of cells is drawn, each showing a dash.
            val temp = temps.getOrNull(i)
            var isMaxCell = false
            var isMinCell = false

            if (hasValidDiff && temp != null) {
                if (temp == maxTemp) isMaxCell = true
                if (temp == minTemp) isMinCell = true
            }

            // Draw rounded grid cell
            rectF.set(x, y, x + boxW, y + boxH)
            // One RectF is reused for every cell, so nothing is allocated per frame.
            canvas.drawRoundRect(rectF, dp(4f), dp(4f), bgPaint)

            // Apply max/min highlighters
            if (isMaxCell) {
                borderPaint.color = Color.parseColor("#EF4444") // Red for warmest
                borderPaint.strokeWidth = dp(2f)
            } else if (isMinCell) {
                borderPaint.color = Color.parseColor("#38BDF8") // Blue for coolest
                borderPaint.strokeWidth = dp(2f)
            } else {
                borderPaint.color = Color.parseColor("#000000")
                borderPaint.strokeWidth = dp(1.2f)
            }
            canvas.drawRoundRect(rectF, dp(4f), dp(4f), borderPaint)

            // Label placement
            val textY = y + boxH * 0.68f

            // Label index text (T1, T2...)
            canvas.drawText("T${i + 1}", x + dp(5f), textY, labelTextPaint)

            // Numeric reading
            val tempText = if (temp != null) String.format("%.1f", temp) + "°" else "—"
            // The paint is right-aligned, so this x marks the text's right edge, 5dp inside the
            // box.
            canvas.drawText(tempText, x + boxW - dp(5f), textY, tempTextPaint)
        }
    }
}
