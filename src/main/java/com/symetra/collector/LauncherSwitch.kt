package com.symetra.collector

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/** สลับไปหน้า Home ของเครื่องเสียงรถ (launcher ตัวอื่นที่ไม่ใช่แอปนี้) */
object LauncherSwitch {
    data class HomeApp(val pkg: String, val label: String)

    private fun homeIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

    /** Home apps installed on the device, this app left out, one per package. */
    fun homes(ctx: Context): List<HomeApp> {
        val pm = ctx.packageManager
        return pm.queryIntentActivities(homeIntent(), 0)
            .filter { it.activityInfo.packageName != ctx.packageName }
            .map { HomeApp(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
            .distinctBy { it.pkg }
    }

    /** เป้าที่เลือกไว้ หรือ null = auto */
    fun readTarget(ctx: Context, cb: (String?) -> Unit) {
        cb(Store(ctx).launcherPkg?.takeIf { it.isNotBlank() })
    }

    /** เปิด home app เป้า (null = ตัวแรกของ homes); false ถ้าไม่มีให้เปิด */
    fun open(ctx: Context, pkg: String?): Boolean {
        val target = pkg ?: homes(ctx).firstOrNull()?.pkg ?: return false
        val intent = homeIntent().setPackage(target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val ai = ctx.packageManager.queryIntentActivities(intent, 0).firstOrNull()?.activityInfo ?: return false
        intent.component = ComponentName(ai.packageName, ai.name)
        return try { ctx.startActivity(intent); true } catch (_: ActivityNotFoundException) { false }
    }
}
