/*
 * A Hilt ViewModel that keeps the OpenAI key and spreadsheet id in SharedPreferences, exposes the
 * repository's receipt and log flows, and runs a scan state machine through scanState.
 * startScanning moves the state to Scanning. processCapturedImage stores the image bytes and
 * launches extraction, which ends in Review or Error. saveReviewedReceipt runs only while in
 * Review: it writes the stored bytes to filesDir, syncs to Google Sheets when a spreadsheet id is
 * set, and inserts the row with the sync result. cancelScanning cancels the extraction job and
 * drops the stored bytes.
 */
package com.example.receiptsheet.presentation.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.receiptsheet.data.database.AppLogEntity
import com.example.receiptsheet.data.database.ReceiptEntity
import com.example.receiptsheet.domain.repository.AppRepository
import com.google.android.gms.auth.api.signin.GoogleSignIn
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AppViewModel @Inject constructor(
    private val repository: AppRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    // Settings state
    var openAiApiKey by mutableStateOf("")
        private set

    var googleSpreadsheetId by mutableStateOf("")
        private set

    /**
     * Read once at construction; nothing observes later sign-in changes, so
     * updateGoogleSignInStatus must be called after signing in or out.
     */
    var isGoogleSignedIn by mutableStateOf(GoogleSignIn.getLastSignedInAccount(context) != null)
        private set

    // Lists flow
    val receipts: Flow<List<ReceiptEntity>> = repository.getReceipts()
    val logs: Flow<List<AppLogEntity>> = repository.getLogs()

    // Scanning processing states
    private val _scanState = MutableStateFlow<ScanState>(ScanState.Idle)
    val scanState: StateFlow<ScanState> = _scanState.asStateFlow()

    // Temporary storage for raw image bytes pending save
    private var temporaryImageBytes: ByteArray? = null

    // The running extraction, cancelled by cancelScanning
    private var extractionJob: Job? = null

    // SharedPreferences for key/sheet storage
    private val prefs: SharedPreferences = context.getSharedPreferences("receiptsheet_prefs", Context.MODE_PRIVATE)

    /**
     * This init block must stay below the prefs declaration, because property initializers and
     * init blocks run in source order; above it, prefs would still be null here.
     */
    init {
        // Load settings
        openAiApiKey = prefs.getString("openai_api_key", "") ?: ""
        googleSpreadsheetId = prefs.getString("google_spreadsheet_id", "") ?: ""
    }

    fun saveApiKey(key: String) {
        openAiApiKey = key.trim()
        // The trimmed value is both kept in state and stored, and apply writes to disk
        // asynchronously.
        prefs.edit().putString("openai_api_key", openAiApiKey).apply()
    }

    fun saveSpreadsheetId(id: String) {
        googleSpreadsheetId = id.trim()
        prefs.edit().putString("google_spreadsheet_id", googleSpreadsheetId).apply()
    }

    fun updateGoogleSignInStatus() {
        isGoogleSignedIn = GoogleSignIn.getLastSignedInAccount(context) != null
    }

    fun startScanning() {
        _scanState.value = ScanState.Scanning
    }

    fun cancelScanning() {
        // Cancelling makes the coroutine throw CancellationException, which is rethrown below, so
        // a late failure cannot overwrite the Idle state set here with Error.
        extractionJob?.cancel()
        _scanState.value = ScanState.Idle
        temporaryImageBytes = null
    }

    /**
     * Processes raw captured byte array through OpenAI and transitions state to Review.
     */
    fun processCapturedImage(imageBytes: ByteArray) {
        // The bytes are kept for saveReviewedReceipt, and each new capture replaces them. The
        // previous extractionJob reference is simply overwritten.
        temporaryImageBytes = imageBytes
        _scanState.value = ScanState.Processing

        extractionJob = viewModelScope.launch {
            try {
                // Call AI API to get extracted data
                val extracted = repository.parseReceiptImage(imageBytes, openAiApiKey)
                // A null parse result and a thrown exception both end in Error, but only the
                // exception's message reaches the user.
                if (extracted != null) {
                    _scanState.value = ScanState.Review(extracted)
                } else {
                    _scanState.value = ScanState.Error("Could not extract receipt data. Please try again.")
                }
            } catch (e: CancellationException) {
                // This catch must come before the Exception catch, since CancellationException is
                // an Exception; swallowing it would turn a cancel into an Error state.
                throw e
            } catch (e: Exception) {
                _scanState.value = ScanState.Error("Extraction failed: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Confirms edits, saves raw image bytes to app's local files directory,
     * pushes row to Google Sheets when a spreadsheet is set, and inserts receipt into local DB.
     */
    fun saveReviewedReceipt(
        vendor: String,
        date: String,
        amount: Double,
        currency: String,
        tax: Double?,
        category: String
    ) {
        // Moving the state to Processing before launching means a second tap finds the state no
        // longer Review and returns, so only one save runs.
        if (_scanState.value !is ScanState.Review) return
        _scanState.value = ScanState.Processing

        viewModelScope.launch {
            var imageFile: File? = null
            try {
                // 1. Save raw image locally
                var savedUri = ""
                if (temporaryImageBytes != null) {
                    // The name comes from the current time in milliseconds, for example
                    // receipt_1700000000000.jpg. The stored imageUri is this absolute path, not a
                    // content URI.
                    imageFile = File(context.filesDir, "receipt_${System.currentTimeMillis()}.jpg")
                    FileOutputStream(imageFile).use { it.write(temporaryImageBytes!!) }
                    savedUri = imageFile.absolutePath
                }

                // 2. Build receipt record
                val newReceipt = ReceiptEntity(
                    imageUri = savedUri,
                    vendor = vendor.trim().ifEmpty { "Unknown Vendor" },
                    date = date.trim().ifEmpty { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }, // Today when left blank
                    amount = amount,
                    currency = currency.trim().ifEmpty { "USD" },
                    tax = tax,
                    category = category.trim().ifEmpty { "Other" }
                )

                // 3. Sync to Google Sheets first to know the sync state
                val synced = if (googleSpreadsheetId.isNotBlank()) {
                    // Syncing happens before the insert so the row's isSynced flag records the
                    // outcome. If sync throws, the catch block runs, nothing is inserted, and the
                    // written image is deleted.
                    repository.syncToGoogleSheets(newReceipt, googleSpreadsheetId)
                } else {
                    // With no spreadsheet id, the receipt is stored as unsynced and can later be
                    // pushed with forceSync.
                    false
                }

                // 4. Insert into local db
                val completedReceipt = newReceipt.copy(isSynced = synced)
                repository.insertReceipt(completedReceipt)

                // Idle is set and the bytes are cleared only after a successful insert.
                _scanState.value = ScanState.Idle
                temporaryImageBytes = null

            } catch (e: Exception) {
                // On failure nothing is inserted, and an image file already written is removed.
                imageFile?.delete()
                Log.e("AppViewModel", "Failed to save receipt: ${e.message}", e)
                // The stored bytes are kept on failure, but the state leaves Review, so
                // saveReviewedReceipt returns early until a new Review state exists.
                _scanState.value = ScanState.Error("Failed to save entry: ${e.localizedMessage}")
            }
        }
    }

    fun deleteReceipt(receipt: ReceiptEntity) {
        viewModelScope.launch {
            // Delete associated file
            if (receipt.imageUri.isNotEmpty()) {
                // A failure to delete the file is only logged, and the database row is still
                // deleted below.
                try {
                    val file = File(receipt.imageUri)
                    if (file.exists()) {
                        file.delete()
                    }
                } catch (e: Exception) {
                    Log.e("AppViewModel", "Failed to delete file: ${receipt.imageUri}", e)
                }
            }
            // Delete DB row
            repository.deleteReceipt(receipt)
        }
    }

    fun forceSync(receipt: ReceiptEntity) {
        // Without a spreadsheet id this returns silently, with no state change or log.
        if (googleSpreadsheetId.isBlank()) return
        
        viewModelScope.launch {
            val success = repository.syncToGoogleSheets(receipt, googleSpreadsheetId)
            if (success) {
                // When sync succeeds, the row is passed to insertReceipt again with isSynced set
                // to true. When it fails, nothing is written and the receipt stays unsynced.
                repository.insertReceipt(receipt.copy(isSynced = true))
            }
        }
    }

    fun addLog(title: String, content: String) {
        // The call is fire-and-forget: the caller gets no result, and any exception is left to the
        // coroutine scope.
        viewModelScope.launch {
            repository.addLog(title, content)
        }
    }
}
