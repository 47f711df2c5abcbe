package com.beltatia.platform.services.purchases

/** Kind of receipt a purchase carries. */
enum class ReceiptType { PRODUCTION }
