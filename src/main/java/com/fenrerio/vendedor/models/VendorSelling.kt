package com.fenrerio.vendedor.models

import java.io.Serializable

/**
 * A seller offered in the transfer screen's drop-downs; the adapter shows toString(), so it is the
 * name.
 */
data class VendorSelling(
    var id: String = "",
    var name: String = ""
) : Serializable {
    override fun toString(): String = name
}
