package com.example.receiptsheet

import android.app.Application
import androidx.room.Room
import com.example.receiptsheet.data.database.AppDatabase
import com.example.receiptsheet.data.repository.AppRepositoryImpl

/** Builds the app's single database and repository; Hilt's graph is not generated here. */
class ReceiptSheetApp : Application() {
    private val database by lazy { Room.databaseBuilder(this, AppDatabase::class.java, "receiptsheet.db").build() }
    val repository by lazy { AppRepositoryImpl(database.appDao(), this) }
}
