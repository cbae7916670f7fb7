/*
 * Serializable product record where quantity, unlike in Product, is a constructor field and counts
 * toward equality.
 */
package com.fenrerio.admin.models

import java.io.Serializable

data class TransferProduct(
    var id: String="",
    var product_name:String="",
    var quantity:Int=0,
    var price: Double=0.0,
    var priceDidi: Double=0.0,
    var orderList: Int=0
): Serializable
