/*
 * Wraps a call to loadCars as a zero-argument callback, capturing the load job holder, activity,
 * car list, views and bound-car holder when it is built. Each invoke passes those same references,
 * so whatever loadCars stores through the Ref holders is seen by every other holder of them.
 */
package com.symetra.collector

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class LoadCarsAction(
    private val loadJob: Ref.ObjectRef<Job>,
    private val activity: MainActivity,
    private val cars: List<Api.Car>,
    private val carTitle: TextView,
    private val carSub: TextView,
    private val connectBtn: Button,
    private val offlineNote: TextView,
    private val loading: TextView,
    private val retryBtn: Button,
    private val bound: Ref.ObjectRef<Api.Car?>,
    private val chem: TextView,
    private val panelHost: LinearLayout,
) : Function0<Unit> {
    override fun invoke() {
        loadCars(
            loadJob,
            activity,
            cars,
            carTitle,
            carSub,
            connectBtn,
            offlineNote,
            loading,
            retryBtn,
            bound,
            chem,
            panelHost,
        )
    }
}
