/*
 * Drives the app's single screen. It builds an AppViewModel from the application's repository and
 * wires each button to a view-model call. Three coroutines on a main scope mirror the view model's
 * scan state, receipts and logs into views, and onDestroy cancels that scope. A scan starts with
 * startScanning plus a camera intent. onActivityResult then turns the returned thumbnail into JPEG
 * bytes for processCapturedImage, or logs and cancels when no image came back. Sign-in and camera
 * results share onActivityResult and are told apart only by the sign-in request code.
 */
package com.example.receiptsheet

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.example.receiptsheet.presentation.viewmodel.AppViewModel
import com.example.receiptsheet.presentation.viewmodel.ScanState
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    private lateinit var viewModel: AppViewModel
    /**
     * Main-thread scope that owns the three flow collectors; cancelling it in onDestroy stops them
     * from writing into views of a destroyed activity.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Requires the application to be ReceiptSheetApp. The view model is created again with
        // every activity instance, so its state does not survive the activity being recreated.
        viewModel = AppViewModel((application as ReceiptSheetApp).repository, applicationContext)

        // Fields start from the stored values; an edit is kept only when the matching save button
        // is pressed.
        val apiKey = findViewById<EditText>(R.id.api_key).apply { setText(viewModel.openAiApiKey) }
        val sheetId = findViewById<EditText>(R.id.sheet_id).apply { setText(viewModel.googleSpreadsheetId) }
        onClick(R.id.save_key) { viewModel.saveApiKey(apiKey.text.toString()) }
        onClick(R.id.save_sheet) { viewModel.saveSpreadsheetId(sheetId.text.toString()) }
        showSignInStatus()
        onClick(R.id.sign_in) {
            // Asks for the spreadsheets scope on top of default sign-in with email; the result
            // returns through onActivityResult under REQUEST_SIGN_IN.
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestScopes(Scope("https://www.googleapis.com/auth/spreadsheets")).build()
            startActivityForResult(GoogleSignIn.getClient(this, options).signInIntent, REQUEST_SIGN_IN)
        }
        onClick(R.id.scan) {
            // The state moves to Scanning before the camera opens, so a capture that returns
            // nothing must be followed by cancelScanning, as onActivityResult does.
            viewModel.startScanning()
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE)
        }
        onClick(R.id.save_receipt) {
            // An amount that does not parse becomes 0.0, while a tax that does not parse becomes
            // null; for example "12,50" saves as an amount of 0.0.
            viewModel.saveReviewedReceipt(
                vendor = text(R.id.vendor),
                date = text(R.id.date),
                amount = text(R.id.amount).toDoubleOrNull() ?: 0.0,
                currency = text(R.id.currency),
                tax = text(R.id.tax).toDoubleOrNull(),
                category = text(R.id.category)
            )
        }
        onClick(R.id.cancel_receipt) { viewModel.cancelScanning() }

        scope.launch { viewModel.scanState.collect { showScanState(it) } }
        scope.launch {
            // Each emission rebuilds the whole list. Tapping a row offers two items: index 0
            // syncs, and any other index deletes.
            viewModel.receipts.collect { receipts ->
                showRows(R.id.receipts, receipts.map { receipt ->
                    val synced = getString(if (receipt.isSynced) R.string.synced else R.string.not_synced)
                    getString(R.string.receipt_row, receipt.date, receipt.vendor, receipt.amount,
                        receipt.currency, receipt.category, synced) to View.OnClickListener {
                        AlertDialog.Builder(this@MainActivity)
                            .setItems(arrayOf(getString(R.string.sync_to_sheet), getString(R.string.delete))) { _, which ->
                                if (which == 0) viewModel.forceSync(receipt) else viewModel.deleteReceipt(receipt)
                            }
                            .show()
                    }
                })
            }
        }
        scope.launch {
            viewModel.logs.collect { logs ->
                showRows(R.id.logs, logs.map { getString(R.string.log_row, it.title, it.message) to null })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The sign-in result itself is not inspected; the view model re-reads the status, and the
        // label is refreshed from it.
        if (requestCode == REQUEST_SIGN_IN) {
            viewModel.updateGoogleSignInStatus()
            showSignInStatus()
            return
        }
        @Suppress("DEPRECATION")
        val bitmap = if (resultCode == RESULT_OK) data?.extras?.get("data") as? Bitmap else null
        if (bitmap == null) {
            viewModel.addLog(getString(R.string.no_image_title), getString(R.string.no_image_message))
            viewModel.cancelScanning()
        } else {
            val jpeg = ByteArrayOutputStream()
            // These JPEG bytes, at quality 90, are what the view model parses.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
            viewModel.processCapturedImage(jpeg.toByteArray())
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun onClick(id: Int, action: () -> Unit) = findViewById<Button>(id).setOnClickListener { action() }

    private fun text(id: Int) = findViewById<EditText>(id).text.toString()

    private fun showSignInStatus() {
        findViewById<TextView>(R.id.sign_in_status)
            .setText(if (viewModel.isGoogleSignedIn) R.string.signed_in else R.string.not_signed_in)
    }

    /**
     * Status text comes from resources except for Error, which shows its own message. The review
     * panel is visible only in Review, and its fields are overwritten each time a Review state
     * arrives.
     */
    private fun showScanState(state: ScanState) {
        findViewById<TextView>(R.id.scan_state).text = when (state) {
            ScanState.Idle -> getString(R.string.state_idle)
            ScanState.Scanning -> getString(R.string.state_scanning)
            ScanState.Processing -> getString(R.string.state_processing)
            is ScanState.Review -> getString(R.string.state_review)
            is ScanState.Error -> state.message
        }
        findViewById<View>(R.id.review).visibility = if (state is ScanState.Review) View.VISIBLE else View.GONE
        if (state is ScanState.Review) {
            val receipt = state.receipt
            findViewById<EditText>(R.id.vendor).setText(receipt.vendor)
            findViewById<EditText>(R.id.date).setText(receipt.date)
            findViewById<EditText>(R.id.amount).setText(receipt.amount.toString())
            findViewById<EditText>(R.id.currency).setText(receipt.currency)
            // A null tax shows as an empty field, which the save handler reads back as null.
            findViewById<EditText>(R.id.tax).setText(receipt.tax?.toString() ?: "")
            findViewById<EditText>(R.id.category).setText(receipt.category)
        }
    }

    /**
     * Clears and re-adds one TextView per row; log rows pass a null listener, so only receipt rows
     * react to taps.
     */
    private fun showRows(listId: Int, rows: List<Pair<String, View.OnClickListener?>>) {
        val list = findViewById<LinearLayout>(listId)
        list.removeAllViews()
        for ((line, listener) in rows) {
            list.addView(TextView(this).apply {
                text = line
                setPadding(0, 8, 0, 8)
                setOnClickListener(listener)
            })
        }
    }

    private companion object {
        /**
         * Request codes that onActivityResult uses to tell sign-in results from camera results.
         */
        const val REQUEST_SIGN_IN = 1
        const val REQUEST_CAPTURE = 2
    }
}
