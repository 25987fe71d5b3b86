/*
 * Wraps the api.account() call so that any thrown exception becomes a failed Result instead of
 * propagating.
 */
package com.symetra.collector

suspend fun MainActivity.fetchAccount(): Result<Api.Account> = runCatching { api.account() }
