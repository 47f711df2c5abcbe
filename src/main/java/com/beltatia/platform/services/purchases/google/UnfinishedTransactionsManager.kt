package com.beltatia.platform.services.purchases.google

import android.content.SharedPreferences

/** Skus paid for but not yet finished by the game, kept in SharedPreferences. */
class UnfinishedTransactionsManager(private val prefs: SharedPreferences) {
    fun getUnfinishedTransactions(): Set<String> = prefs.getStringSet(KEY, emptySet())!!.toSet()

    @Synchronized
    fun saveUnfinishedTransaction(sku: String) = prefs.edit().putStringSet(KEY, getUnfinishedTransactions() + sku).apply()

    @Synchronized
    fun removeUnfinishedTransaction(sku: String) = prefs.edit().putStringSet(KEY, getUnfinishedTransactions() - sku).apply()

    companion object {
        private const val KEY = "unfinished"
    }
}
