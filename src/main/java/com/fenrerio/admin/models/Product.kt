/*
 * Serializable product with two prices and a list-ordering number.
 */
package com.fenrerio.admin.models

import java.io.Serializable

data class Product(
    var id: String="",
    var name: String="Nombre",
    var price: Double=0.0,
    var priceDidi: Double=0.0,
    var orderList: Int=0
): Serializable {
    /**
     * Declared in the body, so data-class equals, hashCode, copy and toString ignore quantity.
     */
    var quantity:Int = 0
}
