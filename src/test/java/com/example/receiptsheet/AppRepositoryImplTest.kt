/*
 * Tests receipt parsing in the app's repository against a local MockWebServer, whose URL is passed
 * in through a system property before each test and cleared after it. Server replies are built in
 * the chat-completions shape, with the receipt JSON as the first choice's message content. Tests
 * that send a key pair these replies with bytes that are not an image. OCR tests send rendered
 * text images with an empty key and enqueue no reply. Each test expects a receipt back, with a
 * vendor from SAMPLE_VENDORS when nothing usable is read.
 */
package com.example.receiptsheet

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.example.receiptsheet.data.database.ReceiptEntity
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppRepositoryImplTest {
    private val server = MockWebServer()
    /**
     * Bytes that do not decode as an image, used where only the server reply should supply fields.
     */
    private val undecodable = byteArrayOf(1, 2, 3)

    @Before
    fun pointOpenAiAtTheLocalServer() {
        server.start()
        // Set before any parse so that chat-completions requests reach this server rather than the
        // real endpoint.
        System.setProperty("receiptsheet.openai.url", server.url("/v1/chat/completions").toString())
    }

    @After
    fun stopServer() {
        System.clearProperty("receiptsheet.openai.url")
        server.shutdown()
    }

    /**
     * Uses the application's own lazily built database and repository, so logs written during
     * parsing can be read back from it.
     */
    private val repository by lazy { (RuntimeEnvironment.getApplication() as ReceiptSheetApp).repository }

    /**
     * The key defaults to empty; the OCR tests call parse this way and enqueue no server reply.
     */
    private fun parse(bytes: ByteArray, apiKey: String = "") = runBlocking { repository.parseReceiptImage(bytes, apiKey) }

    private fun openAiReply(content: String) = MockResponse().setBody(JSONObject().put("choices",
        JSONArray().put(JSONObject().put("message", JSONObject().put("content", content)))).toString())

    /** A receipt photo: black lines of text on white, as JPEG. */
    private fun receiptImage(vararg lines: String): ByteArray {
        // Height is 100 plus 80 per line, so three lines give 900x340. Baselines start at 90 and
        // step by 80, so lines at text size 48 do not overlap.
        val bitmap = Bitmap.createBitmap(900, 100 + lines.size * 80, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 48f; isAntiAlias = true }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 40f, 90f + i * 80, paint) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    /**
     * Compares whole entities, taking the id from the actual value and expecting an empty
     * imageUri, a null tax and an unsynced row, so a change in any other field fails.
     */
    private fun assertReceipt(vendor: String, date: String, amount: Double, currency: String, category: String, actual: ReceiptEntity) =
        assertEquals(ReceiptEntity(actual.id, "", vendor, date, amount, currency, null, category), actual)

    @Test
    fun openAiReplyGivesItsFieldsAndTheRequestCarriesKeyModelAndImage() {
        // A total sent as the string "12.50" must come back as the number 12.5, and a null tax
        // must stay null.
        server.enqueue(openAiReply("""{"vendor_name": "Cafe Uno", "transaction_date": "2026-08-02",
            "total_amount": "12.50", "currency_code": "EUR", "tax_amount": null, "category": "Food"}"""))
        assertReceipt("Cafe Uno", "2026-08-02", 12.5, "EUR", "Food", parse(undecodable, "sk-test"))

        // Checks the outgoing request: a bearer header built from the key, the model name, and the
        // image URL in the second part of the first message's content.
        val request = server.takeRequest()
        assertEquals("Bearer sk-test", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("gpt-4o", body.getString("model"))
        val image = body.getJSONArray("messages").getJSONObject(0).getJSONArray("content").getJSONObject(1)
        assertEquals("data:image/jpeg;base64,AQID", image.getJSONObject("image_url").getString("url"))

        // With no date or tax in the reply, the date is expected to default to today in ISO form.
        server.enqueue(openAiReply("""{"vendor_name": "Kiosk", "total_amount": 3.0, "currency_code": "USD", "category": "Food"}"""))
        assertReceipt("Kiosk", LocalDate.now().toString(), 3.0, "USD", "Food", parse(undecodable, "sk-test"))
    }

    @Test
    fun failedOrMalformedOpenAiReplyFallsThrough() {
        val logTitles = { runBlocking { repository.getLogs().first().map { it.title } } }
        // An HTTP 500 falls back to a sample without writing an OCR error log; content that is not
        // JSON also falls back, but does write that log.
        server.enqueue(MockResponse().setResponseCode(500))
        assertTrue(parse(undecodable, "sk-test").vendor in SAMPLE_VENDORS)
        assertFalse("OpenAI OCR Error" in logTitles())

        server.enqueue(openAiReply("not json"))
        assertTrue(parse(undecodable, "sk-test").vendor in SAMPLE_VENDORS)
        assertTrue("OpenAI OCR Error" in logTitles())
    }

    @Test
    fun onDeviceOcrReadsVendorDateLargestPriceCurrencyAndCategory() {
        // OCR expectations: the vendor is not taken from the leading thank-you line, the largest
        // price wins (9.10 over 8.45), "1,234.50" reads as 1234.5, and a date in slash form is
        // kept as written.
        assertReceipt("STARBUCKS COFFEE", "2026-07-12", 9.10, "USD", "Food",
            parse(receiptImage("Thank you", "STARBUCKS COFFEE", "2026-07-12", "Latte 8.45", "Total 9.10")))
        assertReceipt("Berlin Taxi GmbH", "12/07/2026", 1234.50, "EUR", "Travel",
            parse(receiptImage("Berlin Taxi GmbH", "12/07/2026", "Fare 1,234.50 EUR")))
        assertReceipt("Corner Store", LocalDate.now().toString(), 20.00, "GBP", "Office Supplies",
            parse(receiptImage("Corner Store", "Paper supplies", "Total 20.00 GBP")))
    }

    @Test
    fun imageWithNoTextFallsToASample() {
        // A blank white image yields no text, so a sample receipt is expected.
        assertTrue(parse(receiptImage()).vendor in SAMPLE_VENDORS)
    }
}
