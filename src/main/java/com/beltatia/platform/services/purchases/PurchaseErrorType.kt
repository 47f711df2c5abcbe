package com.beltatia.platform.services.purchases

/** Why a purchase failed, with the code sent in analytics. */
enum class PurchaseErrorType(val errorCode: Int) {
    PURCHASE_CANCELLED(1),
    PURCHASE_FAILED(2),
    PRODUCT_NOT_FOUND(3),
    BILLING_NOT_READY(4),
    RECEIPT_INVALID(5),
    RECEIPT_FAILED_TO_VALIDATE(6),
    ALREADY_CONSUMING(7)
}
