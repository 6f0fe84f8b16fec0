/*
 * Room row for one log entry; the DAO lists these newest timestamp first.
 */
package com.example.receiptsheet.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_logs")
data class AppLogEntity(
    @PrimaryKey val id: String,
    val title: String,
    val message: String,
    val timestamp: Long
)
