package com.beltatia.platform.services.purchases

/** Gives the player id sent with each receipt, if any. */
fun interface CustomPlayerIdProvider {
    fun onCustomPlayerIdRequested(): String?

    companion object {
        val EMPTY = CustomPlayerIdProvider { null }
    }
}
