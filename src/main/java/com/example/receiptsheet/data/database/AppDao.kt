package com.example.receiptsheet.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AppDao {
    @Query("SELECT * FROM app_logs ORDER BY timestamp DESC")
    fun getLogs(): Flow<List<AppLogEntity>>

    @Insert
    suspend fun insertLog(log: AppLogEntity)

    @Query("SELECT * FROM receipts ORDER BY date DESC")
    fun getReceipts(): Flow<List<ReceiptEntity>>

    // Replacing on the same id is what lets forceSync write a receipt again as synced.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReceipt(receipt: ReceiptEntity)

    @Delete
    suspend fun deleteReceipt(receipt: ReceiptEntity)
}
