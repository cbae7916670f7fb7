/*
 * One product line inside an order, serializable because Order keeps a list of these.
 */
package com.fenrerio.vendedor.models

import java.io.Serializable

data class OrderProduct(
    var id: String = "",
    var product_name: String = "",
    var order: Int = 0,
    var price: Double = 0.00,
    var orderList: Int = 0
): Serializable
