/*
 * Room database, version 1, holding receipt and log entities behind one DAO.
 */
package com.example.receiptsheet.data.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [ReceiptEntity::class, AppLogEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao
}
