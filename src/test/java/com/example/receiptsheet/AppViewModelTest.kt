/*
 * Tests AppViewModel against the app's real repository under Robolectric. Asynchronous work is
 * awaited by polling with waitFor, which runs queued main-looper work between checks. saveScanned
 * walks one receipt through processing, review and save, so tests can assert on the stored rows,
 * the image file and the sync flag. The file also defines SAMPLE_VENDORS and waitFor, which the
 * other test classes use.
 */
package com.example.receiptsheet

import android.os.Looper
import com.example.receiptsheet.data.database.ReceiptEntity
import com.example.receiptsheet.presentation.viewmodel.AppViewModel
import com.example.receiptsheet.presentation.viewmodel.ScanState
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Vendor names that parsing is expected to fall back to when it reads nothing usable.
 */
val SAMPLE_VENDORS = listOf("Starbucks Coffee", "Uber Trip", "Amazon Web Services", "Target Stores")

/** Runs what the main looper was handed until [condition] holds. */
fun waitFor(condition: () -> Boolean) {
    // Gives up after 30 seconds. Each round sleeps 20 ms so background threads can progress, then
    // runs whatever was posted to the main looper.
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val app = RuntimeEnvironment.getApplication() as ReceiptSheetApp
    private val repository = app.repository
    private val image = byteArrayOf(1, 2, 3)

    private fun receipts() = runBlocking { repository.getReceipts().first() }
    private fun logTitles() = runBlocking { repository.getLogs().first().map { it.title } }

    private fun AppViewModel.saveScanned(vendor: String, currency: String = "") {
        processCapturedImage(image)
        waitFor { scanState.value is ScanState.Review }
        // Blank date and category and an empty currency exercise the view model's defaults;
        // waiting for Idle shows that the save has finished.
        saveReviewedReceipt(vendor, " ", 12.5, currency, null, " ")
        waitFor { scanState.value == ScanState.Idle }
    }

    @Test
    fun keyAndSheetIdAreSavedTrimmedAndLoadedAgain() {
        // Surrounding spaces must be trimmed, and a second view model must read the stored values
        // back, so they outlive one instance.
        AppViewModel(repository, app).apply { saveApiKey("  sk-key "); saveSpreadsheetId(" sheet-1 ") }
        val reloaded = AppViewModel(repository, app)
        assertEquals("sk-key", reloaded.openAiApiKey)
        assertEquals("sheet-1", reloaded.googleSpreadsheetId)
        assertFalse(reloaded.isGoogleSignedIn)
    }

    @Test
    fun scanFlowEndsInReviewWithASampleWhenBytesDoNotDecode() {
        val viewModel = AppViewModel(repository, app)
        viewModel.startScanning()
        // startScanning and cancelScanning switch state at once, with no waiting needed.
        assertEquals(ScanState.Scanning, viewModel.scanState.value)
        viewModel.cancelScanning()
        assertEquals(ScanState.Idle, viewModel.scanState.value)
        viewModel.processCapturedImage(image)
        waitFor { viewModel.scanState.value is ScanState.Review }
        assertTrue((viewModel.scanState.value as ScanState.Review).receipt.vendor in SAMPLE_VENDORS)
    }

    @Test
    fun saveWritesImageFillsDefaultsAndSyncsOnlyWithASheetId() {
        val viewModel = AppViewModel(repository, app)
        // A save outside the Review state must store nothing, which is why exactly one row is
        // expected next.
        viewModel.saveReviewedReceipt("Outside review", "", 1.0, "", null, "")
        viewModel.saveScanned(" ")
        val saved = receipts().single()
        // Blank fields take defaults ("Unknown Vendor", today's ISO date, "USD", "Other"), while
        // the amount passes through unchanged and the row stays unsynced without a sheet id.
        assertEquals(ReceiptEntity(saved.id, saved.imageUri, "Unknown Vendor", LocalDate.now().toString(), 12.5, "USD", null, "Other"), saved)
        // The image bytes are written to a file directly under filesDir, and its path becomes
        // imageUri.
        assertEquals(app.filesDir, File(saved.imageUri).parentFile)
        assertArrayEquals(image, File(saved.imageUri).readBytes())

        viewModel.saveSpreadsheetId("sheet-1")
        viewModel.saveScanned("Synced Shop", "EUR")
        // Once a sheet id is set, saving also syncs and flags the row, while the earlier row stays
        // as it was.
        assertTrue(receipts().single { it.vendor == "Synced Shop" }.isSynced)
        assertEquals(2, receipts().size)
    }

    @Test
    fun deleteRemovesImageFileAndRow() {
        val viewModel = AppViewModel(repository, app)
        viewModel.saveScanned("Shop")
        val saved = receipts().single()
        viewModel.deleteReceipt(saved)
        waitFor { receipts().isEmpty() }
        // Deleting a receipt also removes its stored image file.
        assertFalse(File(saved.imageUri).exists())
    }

    @Test
    fun forceSyncRewritesTheRowAsSyncedOnlyWithASheetId() {
        val viewModel = AppViewModel(repository, app)
        viewModel.saveScanned("Shop")
        val saved = receipts().single()
        // Without a sheet id, forceSync must leave the row unchanged; one idle pass is enough
        // because no write is expected.
        viewModel.forceSync(saved)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(saved), receipts())

        viewModel.saveSpreadsheetId("sheet-1")
        viewModel.forceSync(saved)
        waitFor { receipts().single().isSynced }
        // With a sheet id, the same id is rewritten with isSynced true, so there is still only one
        // row.
        assertEquals(listOf(saved.copy(isSynced = true)), receipts())
    }

    @Test
    fun syncNeedsASheetIdAndSimulatesWithoutASignedInAccount() = runBlocking {
        val receipt = ReceiptEntity(imageUri = "", vendor = "Shop", date = "2026-08-01", amount = 3.0, currency = "USD", tax = null, category = "Food")
        // A blank sheet id counts as missing and logs only "Sync Error"; with an id but no
        // signed-in account, the sync is simulated and still returns true.
        assertFalse(repository.syncToGoogleSheets(receipt, " "))
        assertEquals(listOf("Sync Error"), logTitles())
        assertTrue(repository.syncToGoogleSheets(receipt, "sheet-1"))
        assertTrue("Sheets Simulated Sync" in logTitles())
    }

    @Test
    fun addLogShowsInLogs() {
        AppViewModel(repository, app).addLog("Hello", "World")
        waitFor { runBlocking { repository.getLogs().first() }.any { it.title == "Hello" && it.message == "World" } }
    }
}
