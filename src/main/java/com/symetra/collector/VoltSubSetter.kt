/*
 * Stores each TextView it is given in the shared voltSub holder, replacing the previous one.
 */
package com.symetra.collector

import android.widget.TextView
import kotlin.jvm.internal.Ref

class VoltSubSetter(
    private val voltSub: Ref.ObjectRef<TextView?>,
) : Function1<TextView, Unit> {
    override fun invoke(v: TextView) {
        voltSub.element = v
    }
}
