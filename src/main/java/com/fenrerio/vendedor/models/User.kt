/*
 * Serializable user record with placeholder defaults for name and phone.
 */
package com.fenrerio.vendedor.models

import java.io.Serializable

data class User(var id: String = "", var name: String = "Nombre", var phone: String = "Sin telefono",
                var place: String = "") : Serializable {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore it.
     */
    var selected = false
}
