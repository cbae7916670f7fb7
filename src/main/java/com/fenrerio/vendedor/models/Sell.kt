/*
 * Records one sale with its place, time, a general money total, a separate Didi money total, the
 * product unit count and the transferred products; it is serializable so it can be passed around
 * whole.
 */
package com.fenrerio.vendedor.models

import com.fenrerio.admin.models.TransferProduct
import java.io.Serializable
import java.util.ArrayList
import java.util.Date

data class Sell(
    var id: String? = null,
    var date: Date? = null,
    var placeName: String? = null,
    var totalOrderMoney: Double = 0.0,
    var totalOrderMoneyDidi: Double = 0.0,
    var totalOrderProductsQuantity: Int = 0,
    var products: ArrayList<TransferProduct> = arrayListOf()
    ): Serializable
