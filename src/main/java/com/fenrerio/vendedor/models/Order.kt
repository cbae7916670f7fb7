/*
 * Holds one order as a mutable serializable record: client contact, scheduled date and hour,
 * place, notes, total and advance amounts, the product lines and seller identity.
 */
package com.fenrerio.vendedor.models

import java.io.Serializable
import java.util.Date

/**
 * All fifteen properties have defaults, which gives a no-argument constructor.
 */
data class Order(
    var id: String? = null,
    var nameClient: String? = null,
    var phoneClient: String? = null,
    var date: Date? = null,
    var hour: String? = null,
    var placeName: String? = null,
    var notes: String? = null,
    var totalOrder: Double = 0.00,
    var order: ArrayList<OrderProduct>? = null,
    var sellerName: String? = null,
    var sellerID: String? = null,
    var orderCreate: Date? = null,
    var advance: Double = 0.00,
    var visible: Boolean = true,
    var filter: ArrayList<String>? = null
): Serializable
