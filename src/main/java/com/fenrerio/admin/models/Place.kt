/*
 * Holds a named place with an address and a Firestore GeoPoint; every field has a default.
 */
package com.fenrerio.admin.models

import com.google.firebase.firestore.GeoPoint

data class Place (
    var id: String = "",
    var name: String = "Nombre",
    var address:  String = "Direccion",
    var position: GeoPoint = GeoPoint(0.0,0.0)
)
