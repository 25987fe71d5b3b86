package com.symetra.collector

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.symetra.collector.profiles.Profiles
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cancels the load held in loadJob and starts a new one. The cars from the server are listed and
 * cached; when the server can't be reached the cached [cars] are listed with offlineNote and
 * retryBtn shown.
 */
fun loadCars(
    loadJob: Ref.ObjectRef<Job>,
    activity: MainActivity,
    cars: List<Api.Car>,
    carTitle: TextView,
    carSub: TextView,
    connectBtn: Button,
    offlineNote: TextView,
    loading: TextView,
    retryBtn: Button,
    bound: Ref.ObjectRef<Api.Car?>,
    chem: TextView,
    panelHost: LinearLayout,
) {
    loadJob.element.cancel()
    loadJob.element = activity.launch {
        loading.visibility = View.VISIBLE
        offlineNote.visibility = View.GONE
        retryBtn.visibility = View.GONE
        val r = withContext(Dispatchers.IO) { loadCarsResult(activity) }
        loading.visibility = View.GONE
        val list = r.getOrElse { e ->
            if (e is Api.Unauthorized) { activity.signOut(); return@launch }
            offlineNote.text = "ออฟไลน์ — แสดงรถที่บันทึกไว้ (${activity.describe(e)})"
            offlineNote.visibility = View.VISIBLE
            retryBtn.visibility = View.VISIBLE
            cars
        }
        if (r.isSuccess) {
            activity.store.carsCache = Gson().toJson(list)
            activity.store.carsCacheAt = System.currentTimeMillis()
        }
        panelHost.removeAllViews()
        for (car in list) {
            panelHost.addView(activity.button(car.label) {
                bound.element = car
                activity.store.carId = car.id
                activity.store.carLabel = car.label
                activity.store.batteryId = car.battery
                showCar(car, carTitle, carSub, chem, connectBtn)
            })
        }
    }
}

/** Shows a bound car: its label, its profile's label and chemistry; the device step opens. */
fun showCar(car: Api.Car, carTitle: TextView, carSub: TextView, chem: TextView, connectBtn: Button) {
    val p = Profiles.of(car.battery)
    carTitle.text = car.label
    carSub.text = p.label
    chem.text = if (p.isLfpChemistry) "LFP" else "NMC"
    connectBtn.isEnabled = true
}
