package ru.talvenor.app.adb

import android.content.Context
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlin.jvm.internal.Ref

/** Все TCP-отклики порта на текущей /24-подсети. */
suspend fun scanLanHosts(
    context: Context,
    port: Int,
    scanner: TvScanner,
    onProgress: (done: Int) -> Unit,
): List<TvScanner.Found> {
    // Without a LAN nothing is probed and the result is empty.
    val lan = TvScanner.lan(context) ?: return emptyList()
    val bytes = lan.address.address.address
    val self = lan.ip
    // Не более 48 одновременных проверок
    val gate = Semaphore(48)
    // Shared by all 254 probes, so progress ends at 254.
    val done = Ref.IntRef()
    return coroutineScope {
        scanSubnet(gate, bytes, self, lan, port, scanner, done, onProgress)
    }
}
