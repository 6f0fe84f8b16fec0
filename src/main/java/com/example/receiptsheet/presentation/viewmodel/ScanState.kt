/*
 * States of one scan: idle, camera open, parsing, reviewing a parsed receipt, or an error whose
 * text is shown.
 */
package com.example.receiptsheet.presentation.viewmodel

import com.example.receiptsheet.data.database.ReceiptEntity

sealed class ScanState {
    object Idle : ScanState()
    object Scanning : ScanState()
    object Processing : ScanState()
    data class Review(val receipt: ReceiptEntity) : ScanState()
    data class Error(val message: String) : ScanState()
}
