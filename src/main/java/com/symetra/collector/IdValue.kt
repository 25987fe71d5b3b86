package com.symetra.collector

/** One reading of a sample: the id it was read from and its raw bytes as hex. */
data class IdValue(val id: Int, val raw: String)
