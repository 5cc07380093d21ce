/*
 * Manages a local SQLite database with two tables of the same shape, a main image list and a
 * favourites list. Each row holds an auto-incremented id, an image string and a catalog string.
 * The platform helper calls onCreate on first open, and onUpgrade when DATABASE_VERSION rises;
 * onUpgrade drops both tables with their data. Each public method opens the database on demand and
 * keeps the handle in sqLiteDatabase. The list, insert and delete methods close it afterwards,
 * while Exists and the single-row getters leave it open. Rows are read by column position 0, 1 and
 * 2, matching the id, image, catalog order in the CREATE statements.
 */
package com.brinotra.chinesenewyearcard.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.brinotra.chinesenewyearcard.model.DBModel

class DBHelper(context: Context) :
    SQLiteOpenHelper(context, DBModel.DATABASE_NAME, null, DBModel.DATABASE_VERSION) {
    private val TAG = javaClass.simpleName
    /**
     * Overwritten at the start of every query method, so it only holds the handle used by the most
     * recent call.
     */
    private var sqLiteDatabase: SQLiteDatabase? = null
    override fun onCreate(db: SQLiteDatabase) {
        // Builds, for example, CREATE TABLE allimage (_id INTEGER PRIMARY KEY AUTOINCREMENT, image
        // TEXT, catalog TEXT). AUTOINCREMENT keeps SQLite from reusing ids of deleted rows.
        val CREATE_MAIN =
            String.format(
                "CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT, %s TEXT, %s TEXT)",
                DBModel.TABLE_MAIN,
                DBModel.Column.ID,
                DBModel.Column.IMAGE,
                DBModel.Column.CATALOG)
        Log.i(TAG, CREATE_MAIN)
        db.execSQL(CREATE_MAIN)

        val CREATE_FAV =
            String.format(
                "CREATE TABLE %s (%s INTEGER PRIMARY KEY  AUTOINCREMENT, %s TEXT, %s TEXT)",
                DBModel.TABLE_FAV,
                DBModel.Column.ID,
                DBModel.Column.IMAGE,
                DBModel.Column.CATALOG)
        Log.i(TAG, CREATE_FAV)
        db.execSQL(CREATE_FAV)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // An upgrade discards all stored images and favourites before onCreate recreates the empty
        // tables.
        db.execSQL("DROP TABLE IF EXISTS " + DBModel.TABLE_MAIN)
        db.execSQL("DROP TABLE IF EXISTS " + DBModel.TABLE_FAV)
        Log.i(TAG, "Upgrade Database from $oldVersion to $newVersion")
        onCreate(db)
    }

    /**
     * True when at least one favourite row has an image exactly equal to searchItem; the limit "1"
     * stops the query at the first match, since only presence matters.
     */
    fun Exists(searchItem: String): Boolean {
        val columns = arrayOf(DBModel.Column.IMAGE)
        val whereClause = DBModel.Column.IMAGE + " =?"
        val whereArgs = arrayOf(searchItem)
        sqLiteDatabase = readableDatabase
        val cursor = sqLiteDatabase!!.query(DBModel.TABLE_FAV,
            columns,
            whereClause,
            whereArgs,
            null,
            null,
            null,
            "1")

        val result = cursor.count > 0
        cursor.close()
        return result
    }

    /**
     * Sorts by _id descending and reads only the first row, which, with AUTOINCREMENT ids, is the
     * most recently inserted one.
     */
    fun getMainLatest(): DBModel {
        sqLiteDatabase = this.readableDatabase
        val cursor = sqLiteDatabase?.query(DBModel.TABLE_MAIN,
            null, null, null, null, null, DBModel.Column.ID + " desc ")
        cursor?.moveToFirst()
        val model = DBModel()
        model.id = cursor!!.getLong(0).toInt()
        model.image = cursor.getString(1)
        model.catalog = cursor.getString(2)
        cursor.close()
        return model
    }

    /**
     * Returns all main-table rows in SQLite's default order, since no ORDER BY is given. For an
     * empty table isAfterLast is already true, so the loop is skipped and an empty list is
     * returned.
     */
    fun mainList(): ArrayList<DBModel> {
        val lists = ArrayList<DBModel>()
        sqLiteDatabase = this.writableDatabase
        val cursor =
            sqLiteDatabase?.query(DBModel.TABLE_MAIN, null, null, null, null, null, null)
        cursor?.moveToFirst()
        while (!cursor!!.isAfterLast) {
            val model = DBModel()
            model.id = cursor.getLong(0).toInt()
            model.image = cursor.getString(1)
            model.catalog = cursor.getString(2)
            lists.add(model)
            cursor.moveToNext()
        }
        cursor.close()
        // The next call reopens the database through writableDatabase or readableDatabase.
        sqLiteDatabase?.close()
        return lists
    }

    /**
     * Walks the favourites table the same way mainList walks the main table.
     */
    fun favList(): ArrayList<DBModel> {
        val lists = ArrayList<DBModel>()
        sqLiteDatabase = this.writableDatabase
        val cursor =
            sqLiteDatabase?.query(DBModel.TABLE_FAV, null, null, null, null, null, null)
        cursor?.moveToFirst()
        while (!cursor!!.isAfterLast) {
            val model = DBModel()
            model.id = cursor.getLong(0).toInt()
            model.image = cursor.getString(1)
            model.catalog = cursor.getString(2)
            lists.add(model)
            cursor.moveToNext()
        }
        cursor.close()
        sqLiteDatabase?.close()
        return lists
    }

    /**
     * Only image and catalog are written; SQLite assigns _id, so model.id is ignored. No duplicate
     * check is made here.
     */
    fun addMain(model: DBModel) {
        sqLiteDatabase = this.writableDatabase
        val values = ContentValues()
        values.put(DBModel.Column.IMAGE, model.image)
        values.put(DBModel.Column.CATALOG, model.catalog)
        sqLiteDatabase?.insert(DBModel.TABLE_MAIN, null, values)
        sqLiteDatabase?.close()
    }

    fun addFav(model: DBModel) {
        sqLiteDatabase = this.writableDatabase
        val values = ContentValues()
        values.put(DBModel.Column.IMAGE, model.image)
        values.put(DBModel.Column.CATALOG, model.catalog)
        sqLiteDatabase?.insert(DBModel.TABLE_FAV, null, values)
        sqLiteDatabase?.close()
    }

    /**
     * Looks up one main row by _id; the id is passed as a string and bound as the selection
     * argument.
     */
    fun getMainList(id: String): DBModel {
        sqLiteDatabase = this.readableDatabase
        val cursor = sqLiteDatabase?.query(
            DBModel.TABLE_MAIN,
            null,
            "${DBModel.Column.ID} = ? ",
            arrayOf(id),
            null,
            null,
            null,
            null
        )
        cursor?.moveToFirst()
        val model = DBModel()
        model.id = cursor!!.getLong(0).toInt()
        model.image = cursor.getString(1)
        model.catalog = cursor.getString(2)
        cursor.close()
        return model
    }

    /**
     * Removes the favourites whose image is exactly name, the same match that Exists makes.
     */
    fun removeFav(name: String) {
        sqLiteDatabase = this.writableDatabase
        sqLiteDatabase?.delete(DBModel.TABLE_FAV ,
            DBModel.Column.IMAGE + " = ?", arrayOf(name))
        sqLiteDatabase?.close()
    }

    /**
     * Deletes every row of the main table but keeps the table and all favourites; with
     * AUTOINCREMENT, later inserts still get higher ids than the deleted rows.
     */
    fun ClearDataMain() {
        sqLiteDatabase = this.writableDatabase
        sqLiteDatabase?.delete(DBModel.TABLE_MAIN,null, null)
        sqLiteDatabase?.close()
    }

}
