package com.beltatia.platform.services.purchases.google.verifier

/** State a [ValidateReceiptTask] shares with the thread that answers it. */
internal class SyncData {
    @Volatile
    var isCancelled = false
}
