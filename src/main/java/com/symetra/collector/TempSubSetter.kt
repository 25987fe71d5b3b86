/*
 * Stores each TextView it is given in the shared tempSub holder, replacing the previous one.
 */
package com.symetra.collector

import android.widget.TextView
import kotlin.jvm.internal.Ref

class TempSubSetter(
    private val tempSub: Ref.ObjectRef<TextView?>,
) : Function1<TextView, Unit> {
    override fun invoke(v: TextView) {
        tempSub.element = v
    }
}
