/*
 * Stores each TextView it is given in the shared socSub holder, replacing the previous one.
 */
package com.symetra.collector

import android.widget.TextView
import kotlin.jvm.internal.Ref

class SocSubSetter(
    private val socSub: Ref.ObjectRef<TextView?>,
) : Function1<TextView, Unit> {
    override fun invoke(v: TextView) {
        socSub.element = v
    }
}
