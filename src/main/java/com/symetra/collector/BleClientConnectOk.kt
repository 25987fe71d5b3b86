package com.symetra.collector

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the connection result is delivered through [deferred].
 */
internal suspend fun bleClientConnectOk(deferred: CompletableDeferred<Boolean>): Boolean =
    deferred.await()
