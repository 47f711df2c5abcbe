package com.beltatia.platform.services.purchases.google

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Runs retries on a background scheduler, never the main thread. Each key counts its attempts;
 * the n-th waits 2^(n-1) [unit]s, capped at [MAX_WAIT].
 */
class RetryHelper(private val unit: TimeUnit = TimeUnit.SECONDS) {
    private val counts = ConcurrentHashMap<String, Int>()
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "RetryHelper").apply { isDaemon = true } }

    fun getCurrentRetryCount(key: String) = counts[key] ?: 0

    /** The wait of the latest scheduled attempt, in [unit]s. */
    fun getRetryIntervalFromCount(key: String) = (1L shl (getCurrentRetryCount(key) - 1).coerceIn(0, 6)).coerceAtMost(MAX_WAIT)

    fun resetWaitTime(key: String) {
        counts.remove(key)
    }

    fun retryInfinitely(key: String, action: () -> Unit) {
        counts.merge(key, 1, Int::plus)
        scheduler.schedule(Runnable(action), getRetryIntervalFromCount(key), unit)
    }

    /** Gives up (runs [onGiveUp] at once) when [MAX_RETRIES] attempts were already scheduled. */
    fun retry(key: String, action: () -> Unit, onGiveUp: () -> Unit) =
        if (getCurrentRetryCount(key) >= MAX_RETRIES) onGiveUp() else retryInfinitely(key, action)

    companion object {
        const val MAX_RETRIES = 5
        const val MAX_WAIT = 60L
    }
}
