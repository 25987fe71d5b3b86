/*
 * Builds a reusable callback that asks LauncherSwitch for the current target package and shows its
 * label. When no target is set (null), targetBtn is marked selected and "auto" is shown.
 */
package com.symetra.collector

import android.widget.Button
import android.widget.TextView

/** อ่านเป้าปัจจุบัน ("—"=auto) + แสดงบน label. */
private fun MainActivity.refreshTarget(
    homes: List<LauncherSwitch.HomeApp>,
    targetLabel: TextView,
    activity: MainActivity,
    targetBtn: Button,
) {
    LauncherSwitch.readTarget(activity) { cur ->
        val name = if (cur == null) "— (auto)" else homes.firstOrNull { it.pkg == cur }?.label ?: cur
        // View updates are posted to the UI thread, whichever thread readTarget calls back on.
        activity.runOnUiThread {
            targetLabel.text = "เป้าปัจจุบัน: $name"
            targetLabel.setTextColor(ok)
            targetBtn.toggleSel = cur == null
            targetBtn.setTextColor(if (cur == null) textC else muted)
        }
    }
}

/** Callback ที่รีเฟรชเป้าปัจจุบันบน label/ปุ่ม. */
fun MainActivity.refreshTargetAction(
    homes: List<LauncherSwitch.HomeApp>,
    targetLabel: TextView,
    targetBtn: Button,
): () -> Unit = { refreshTarget(homes, targetLabel, this, targetBtn) }
