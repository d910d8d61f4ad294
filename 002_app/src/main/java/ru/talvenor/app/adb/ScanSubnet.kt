package ru.talvenor.app.adb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlin.jvm.internal.Ref

/**
 * Probes hosts .1 to .254, skipping network and broadcast addresses; results keep address order
 * with closed hosts dropped.
 */
internal suspend fun CoroutineScope.scanSubnet(
    gate: Semaphore,
    bytes: ByteArray,
    self: String,
    lan: TvScanner.Lan,
    port: Int,
    scanner: TvScanner,
    counter: Ref.IntRef,
    onProgress: (Int) -> Unit,
): List<TvScanner.Found> = (1..254)
    .map { last -> async { scanHost(gate, bytes, last, self, lan, port, scanner, counter, onProgress) } }
    .awaitAll()
    .filterNotNull()
