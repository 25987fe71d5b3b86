package com.symetra.collector

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class MainActivityOnClickListener(
    private val pending: Ref.ObjectRef<Updater.Release?>,
    private val button: Button,
    private val text: TextView,
    private val activity: MainActivity,
    private val progress: ProgressBar,
) : View.OnClickListener {
    /**
     * Passes the clicked view, plus the pending release, views and activity unchanged, to
     * handleClick.
     */
    override fun onClick(v: View) {
        handleClick(pending, button, text, activity, progress, v)
    }
}
