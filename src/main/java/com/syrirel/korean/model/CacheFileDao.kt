/*
 * Keeps translation records in a SQLite file through SQLiteOpenHelper. onCreate builds cache_file
 * the first time the database is opened, and add writes one CacheFile as one row, column by
 * column.
 */
package com.syrirel.korean.model

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Stores translation records in the cache_file table of korean.db. */
class CacheFileDao(context: Context?) : SQLiteOpenHelper(context, "korean.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT gives each row a new id that is never reused after deletes.
        db.execSQL("CREATE TABLE cache_file (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, result TEXT, file_path TEXT, time TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun add(file: CacheFile) {
        val values = ContentValues()
        values.put("name", file.name)
        values.put("result", file.result)
        values.put("file_path", file.filePath)
        values.put("time", file.time)
        writableDatabase.insert("cache_file", null, values)
    }
}
