/*
 * Mutable serializable record of a product's assigned and remaining counts and prices.
 */
package com.fenrerio.vendedor.models

import java.io.Serializable

data class ProductsSellers(
    var id: String = "",
    var product_name: String = "",
    var assigned: Int = 0,
    var remaining: Int = 0,
    var price: Double = 0.00,
    var priceDidi: Double = 0.0,
    var orderList: Int = 0
): Serializable {
    /**
     * As a body property, it is ignored by equals, hashCode, copy and toString, and it starts
     * false.
     */
    var notificated: Boolean = false
}
