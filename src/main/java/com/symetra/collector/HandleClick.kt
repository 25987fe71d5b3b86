package com.symetra.collector

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** Update button: checks for a release while none is pending, else downloads and installs it. */
@Suppress("UNUSED_PARAMETER")
fun handleClick(pending: Ref.ObjectRef<Updater.Release?>, button: Button, text: TextView, activity: MainActivity, progress: ProgressBar, v: View) {
    val rel = pending.element
    button.isEnabled = false
    text.setTextColor(activity.textC)
    if (rel == null) {
        text.text = "กำลังตรวจหาเวอร์ชัน…"
        activity.launch { checkForUpdate(activity, button, pending, text) { b, t -> b.text = t } }
    } else {
        progress.progress = 0
        progress.visibility = View.VISIBLE
        text.text = "กำลังดาวน์โหลด v${rel.versionName}…"
        activity.launch { downloadUpdate(activity, progress, button, rel, text) }
    }
}
