package com.beltatia.platform.services.purchases

/** Gives the custom payload sent with each receipt, if any. */
fun interface PayloadBuilder {
    fun onPayloadRequested(): Map<String, String>?

    companion object {
        val EMPTY = PayloadBuilder { null }
    }
}
