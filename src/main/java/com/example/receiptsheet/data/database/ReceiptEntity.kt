/*
 * Room row for one receipt. A new row gets a random UUID id and starts unsynced, and the DAO sorts
 * rows by their date text, descending.
 */
package com.example.receiptsheet.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "receipts")
data class ReceiptEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val imageUri: String,
    val vendor: String,
    val date: String,
    val amount: Double,
    val currency: String,
    val tax: Double?,
    val category: String,
    val isSynced: Boolean = false
)
