package com.symetra.collector

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class MainActivityOnClickListener(
    private val ref: Ref.ObjectRef<*>,
    private val button: Button,
    private val text: TextView,
    private val activity: MainActivity,
    private val progress: ProgressBar,
) : View.OnClickListener {
    /**
     * Passes the clicked view, plus the captured ref, views and activity unchanged, to
     * handleClick.
     */
    override fun onClick(v: View) {
        handleClick(ref, button, text, activity, progress, v)
    }
}
