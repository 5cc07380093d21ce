/*
 * Plain row holder for the image tables, together with the column names, database name, version
 * and the two table names that DBHelper builds its SQL from.
 */
package com.brinotra.chinesenewyearcard.model

class DBModel {
    var id = 0
    var image: String? = null
    var catalog: String? = null
    constructor()
    constructor(id: Int, image: String?, catalog:String?) {
        this.id = id
        this.image = image
        this.catalog = catalog
    }
    object Column {
        const val ID = "_id"
        const val IMAGE = "image"
        const val CATALOG = "catalog"
    }
    companion object {
        const val DATABASE_NAME = "greeting.db"
        const val DATABASE_VERSION = 1
        const val TABLE_MAIN = "allimage"
        const val TABLE_FAV = "favimage"
    }
}
