/*
 * Private no-op callback: invoking it does nothing and returns Unit.
 */
package com.symetra.collector

private object ConnectButtonAction : Function0<Unit> {
    override fun invoke() {
        return
    }
}
