/*
 * Sets the state dot's colour to activity.ok when on; when off, to a fixed ARGB colour if
 * CollectorService.lastError is set, otherwise to activity.muted.
 */
package com.symetra.collector

import android.widget.TextView

class StateDotColor(
    private val stateDot: TextView,
    private val activity: MainActivity,
) : Function1<Boolean, Unit> {
    override fun invoke(on: Boolean) {
        stateDot.setTextColor(
            if (on) {
                activity.ok
            } else if (CollectorService.lastError != null) {
                0xFFFF6B6B.toInt()
            } else {
                activity.muted
            },
        )
    }
}
