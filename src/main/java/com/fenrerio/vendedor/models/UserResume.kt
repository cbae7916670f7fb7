/*
 * Summarizes one seller's figures with assigned and remaining totals, sold amounts split into
 * general, Didi and Didi card with matching product counts, the assigned product list and a
 * timestamp.
 */
package com.fenrerio.vendedor.models

import java.io.Serializable
import java.util.ArrayList
import java.util.Date

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor for this
 * class.
 */
data class UserResume(
    var sellerID: String? = null,
    var assigned_total: Int = 0,
    var remaining_total: Int = 0,
    var seller_name: String? = null,
    var sellerToken: String? = null,
    var place: String? = null,
    var sold: Double = 0.0,
    var assigned: ArrayList<ProductsSellers>? = null,
    var soldDidi: Double = 0.0,
    var soldDidiCard: Double = 0.0,
    var productsSellDidi: Int = 0,
    var productsSellDidiCard: Int = 0,
    var timestamp: Date? = null
) :
    Serializable
