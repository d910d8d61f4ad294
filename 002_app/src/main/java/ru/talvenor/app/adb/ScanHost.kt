package ru.talvenor.app.adb

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.jvm.internal.Ref

internal suspend fun scanHost(
    gate: Semaphore,
    bytes: ByteArray,
    last: Int,
    self: String,
    lan: TvScanner.Lan,
    port: Int,
    scanner: TvScanner,
    counter: Ref.IntRef,
    onProgress: (Int) -> Unit,
): TvScanner.Found? = gate.withPermit {
    // Bytes are signed, so masking turns -64 into 192.
    val ip = "${bytes[0].toInt() and 0xFF}.${bytes[1].toInt() and 0xFF}.${bytes[2].toInt() and 0xFF}.$last"
    val hit = ip != self && TvScanner.isOpen(lan.network, ip, port, 700)
    // The lock keeps increments atomic; the own address is counted too, though never probed.
    synchronized(scanner) {
        counter.element++
        onProgress(counter.element)
    }
    if (hit) TvScanner.Found(ip, port) else null
}
