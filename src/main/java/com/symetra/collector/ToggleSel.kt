/*
 * Extension property that marks a Button selected and paints its background with one of two fixed
 * colours.
 */
package com.symetra.collector

import android.widget.Button

/** ปุ่มแบบเลือกได้: selected = พื้นน้ำเงิน, ไม่ได้เลือก = พื้นเทาเข้ม */
var Button.toggleSel: Boolean
    get() = isSelected
    set(v) {
        isSelected = v
        setBackgroundColor(if (v) 0xFF1D4ED8.toInt() else 0xFF1F2937.toInt())
    }
