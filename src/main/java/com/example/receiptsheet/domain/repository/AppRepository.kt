/*
 * Contract between the view model and the data layer: flows of logs and receipts, receipt writes
 * and deletes, log entries, parsing image bytes into a ReceiptEntity, and a sheet sync that
 * reports success as a Boolean.
 */
package com.example.receiptsheet.domain.repository

import com.example.receiptsheet.data.database.AppLogEntity
import com.example.receiptsheet.data.database.ReceiptEntity
import kotlinx.coroutines.flow.Flow

interface AppRepository {
    fun getLogs(): Flow<List<AppLogEntity>>
    suspend fun addLog(title: String, content: String)
    fun getReceipts(): Flow<List<ReceiptEntity>>
    suspend fun insertReceipt(receipt: ReceiptEntity)
    suspend fun deleteReceipt(receipt: ReceiptEntity)
    suspend fun parseReceiptImage(imageBytes: ByteArray, apiKey: String): ReceiptEntity
    suspend fun syncToGoogleSheets(receipt: ReceiptEntity, spreadsheetId: String): Boolean
}
