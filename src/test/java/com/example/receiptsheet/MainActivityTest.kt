/*
 * Drives the whole screen under Robolectric. It saves a sheet id and checks that sign-in launches
 * an explicit intent. It then answers the camera intent with a plain white bitmap and waits for
 * the review panel to show a sample vendor. Finally it saves and expects one receipt row marked as
 * synced, plus a simulated-sync log row.
 */
package com.example.receiptsheet

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun scanReviewAndSaveThroughTheScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        activity.findViewById<EditText>(R.id.sheet_id).setText("sheet-1")
        activity.findViewById<Button>(R.id.save_sheet).performClick()
        activity.findViewById<Button>(R.id.sign_in).performClick()
        // Only the launch is checked; no sign-in result is sent, so no account is signed in and
        // the later sync is the simulated one.
        assertTrue(shadow.nextStartedActivityForResult.intent.component != null)

        activity.findViewById<Button>(R.id.scan).performClick()
        val capture = shadow.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // A blank bitmap carries no text, so parsing is expected to fall back to a sample vendor.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        waitFor { activity.findViewById<View>(R.id.review).visibility == View.VISIBLE }
        val vendor = activity.findViewById<EditText>(R.id.vendor).text.toString()
        assertTrue(vendor in SAMPLE_VENDORS)

        activity.findViewById<Button>(R.id.save_receipt).performClick()
        val receipts = activity.findViewById<LinearLayout>(R.id.receipts)
        waitFor { receipts.childCount == 1 }
        val row = (receipts.getChildAt(0) as TextView).text.toString()
        // The row text comes from the receipt_row resource and must end with the synced label,
        // because a sheet id was saved before the scan.
        assertTrue(row, vendor in row && row.endsWith("(synced)"))
        val logs = activity.findViewById<LinearLayout>(R.id.logs)
        waitFor { (0 until logs.childCount).any { (logs.getChildAt(it) as TextView).text.startsWith("Sheets Simulated Sync") } }
    }
}
