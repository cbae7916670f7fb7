/*
 * Holds one transaction record: who generated it and for whom, money and product totals, the
 * products moved, its date, cancellation details, participants, admin generation and
 * authorization. Every property has a default, so the class also gets a no-argument constructor.
 */
package com.fenrerio.vendedor.models

import com.fenrerio.admin.models.TransferProduct
import java.io.Serializable
import java.util.Date

/**
 * Java serialization of an instance only succeeds if TransferProduct is serializable.
 * transactionCanceledDate defaults to the creation time rather than null, so only
 * transactionCanceled shows whether a cancellation happened.
 */
data class Transaction(
    var type: Int = 0,
    var generatedUserID: String = "",
    var generatedUserName: String = "",
    var generatedUserToken: String? = "",
    var forUserID: String = "",
    var forUserName: String = "",
    var forUserToken: String = "",
    var transactionTotalMoney: Double = 0.0,
    var transactionTotalProducts: Int = 0,
    var transactionTypeSell: Int = 0,
    var message: String = "",
    var productsList: ArrayList<TransferProduct> = ArrayList(),
    var date: Date = Date(),
    var transactionCanceled: Boolean = false,
    var transactionCanceledUserID: String = "",
    var transactionCanceledUserName: String = "",
    var transactionCanceledDate: Date = Date(),
    var transactionParticipants: List<String> = ArrayList(),
    var transactionID: String = "",
    var transactionGenerateForAdmin: Boolean = false,
    var transactionGenerateAdminID: String = "",
    var transactionGenerateAdminName: String = "",
    var notify: Boolean = false,
    var productsNotify: ArrayList<TransferProduct> = ArrayList(),
    var authorizedBy: String = "",
    var authorized: Boolean = false
) : Serializable
