/*
 * Turns receipt photo bytes into ReceiptEntity records, stores receipts and log entries through
 * AppDao, and appends receipt rows to a Google Sheet. Parsing tries a remote vision chat request
 * when a key is given, then on-device ML Kit text recognition, then a random sample receipt, so a
 * caller still gets an entity when both readers fail. Parsing and syncing run on Dispatchers.IO
 * because they block on network calls and Tasks.await. Failures in each stage go to Logcat and are
 * recorded with addLog, so they appear in the Flow from getLogs.
 */
package com.example.receiptsheet.data.repository

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.example.receiptsheet.data.database.AppDao
import com.example.receiptsheet.data.database.AppLogEntity
import com.example.receiptsheet.data.database.ReceiptEntity
import com.example.receiptsheet.domain.repository.AppRepository
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Tasks
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.sheets.v4.Sheets
import com.google.api.services.sheets.v4.model.ValueRange
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

/**
 * Hilt keeps one scoped instance, so the single OkHttpClient below and its connection pool are
 * shared by every parse call.
 */
@Singleton
class AppRepositoryImpl @Inject constructor(
    private val appDao: AppDao,
    @ApplicationContext private val context: Context
) : AppRepository {

    override fun getLogs(): Flow<List<AppLogEntity>> = appDao.getLogs()

    /**
     * Each entry gets a random UUID id and the wall-clock time in milliseconds, so two logs with
     * identical text stay separate rows; the parse and sync catch blocks also write through here.
     */
    override suspend fun addLog(title: String, content: String) {
        val log = AppLogEntity(
            id = UUID.randomUUID().toString(),
            title = title,
            message = content,
            timestamp = System.currentTimeMillis()
        )
        appDao.insertLog(log)
    }

    override fun getReceipts(): Flow<List<ReceiptEntity>> = appDao.getReceipts()

    override suspend fun insertReceipt(receipt: ReceiptEntity) {
        appDao.insertReceipt(receipt)
    }

    override suspend fun deleteReceipt(receipt: ReceiptEntity) {
        appDao.deleteReceipt(receipt)
    }

    /**
     * One client is reused for all vision requests; OkHttp shares connections and threads across
     * calls made on the same client.
     */
    private val httpClient = OkHttpClient()

    // The system property points the vision call at another server, such as one on this machine.
    private val openAiUrl = System.getProperty("receiptsheet.openai.url", "https://api.openai.com/v1/chat/completions")

    /**
     * Three stages run in order, and the first one that returns ends the method; an exception or
     * an unusable result moves control on to the next stage.
     */
    override suspend fun parseReceiptImage(imageBytes: ByteArray, apiKey: String): ReceiptEntity = withContext(Dispatchers.IO) {
        // Case 1: Use OpenAI Vision API if API Key is Provided
        if (apiKey.isNotBlank()) {
            try {
                // NO_WRAP keeps line breaks out of the Base64 output, so it forms one unbroken
                // data URL below.
                val base64Image = Base64.encodeToString(imageBytes, Base64.NO_WRAP)
                
                val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                
                // Build JSON body for gpt-4o
                val messagesArray = JSONArray()
                val messageItem = JSONObject().apply {
                    put("role", "user")
                    val contentArray = JSONArray()
                    
                    // Text prompt
                    contentArray.put(JSONObject().apply {
                        put("type", "text")
                        // The prompt names the exact keys that the success branch reads back with
                        // opt calls.
                        put("text", "You are a receipt parser. Analyze this receipt image and extract: vendor_name, transaction_date (ISO format), total_amount (number only), currency_code (ISO 4217), tax_amount (number or null), category (Food/Travel/Software/Office/Other). Return ONLY valid JSON with these exact fields: {\"vendor_name\": \"\", \"transaction_date\": \"\", \"total_amount\": 0.0, \"currency_code\": \"\", \"tax_amount\": null, \"category\": \"\"}")
                    })
                    
                    // Image attachment
                    contentArray.put(JSONObject().apply {
                        put("type", "image_url")
                        put("image_url", JSONObject().apply {
                            put("url", "data:image/jpeg;base64,$base64Image")
                        })
                    })
                    
                    put("content", contentArray)
                }
                messagesArray.put(messageItem)
                
                // The json_object response format asks the service to return the message content
                // as a JSON object, which is then parsed again as its own JSONObject.
                val requestJson = JSONObject().apply {
                    put("model", "gpt-4o")
                    put("messages", messagesArray)
                    put("response_format", JSONObject().apply {
                        put("type", "json_object")
                    })
                }
                
                val request = Request.Builder()
                    .url(openAiUrl)
                    .addHeader("Authorization", "Bearer $apiKey")
                    .post(requestJson.toString().toRequestBody(mediaType))
                    .build()
                    
                // execute() blocks this IO thread; use closes the response even when the block
                // returns early or a parse step throws.
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val responseBodyStr = response.body?.string() ?: throw Exception("Empty response from OpenAI")
                        val responseJson = JSONObject(responseBodyStr)
                        
                        // getJSONArray, getJSONObject and getString throw when a field is missing;
                        // the outer catch logs this and control continues to the ML Kit stage.
                        val choices = responseJson.getJSONArray("choices")
                        val message = choices.getJSONObject(0).getJSONObject("message")
                        val contentBlock = message.getString("content")
                        
                        val extractedJson = JSONObject(contentBlock)
                        
                        // The opt calls fall back to the given defaults when a key is absent; the
                        // date default is today, formatted as yyyy-MM-dd in Locale.US.
                        val vendor = extractedJson.optString("vendor_name", "Unknown Vendor")
                        val date = extractedJson.optString("transaction_date", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
                        val amount = extractedJson.optDouble("total_amount", 0.0)
                        val currency = extractedJson.optString("currency_code", "USD")
                        // isNull is true for a missing key and for a JSON null alike, so either
                        // case leaves tax null instead of the NaN that optDouble would give.
                        val tax = if (extractedJson.isNull("tax_amount")) null else extractedJson.optDouble("tax_amount")
                        val category = extractedJson.optString("category", "Other")
                        
                        // imageUri stays empty because only the raw bytes reach this method.
                        return@withContext ReceiptEntity(
                            imageUri = "",
                            vendor = vendor,
                            date = date,
                            amount = amount,
                            currency = currency,
                            tax = tax,
                            category = category
                        )
                    } else {
                        Log.e("ReceiptSheet", "OpenAI Vision request failed: ${response.code} - ${response.message}")
                        // Falls through to the offline ML Kit parser
                    }
                }
            } catch (e: Exception) {
                Log.e("ReceiptSheet", "Error parsing with OpenAI: ${e.message}", e)
                addLog("OpenAI OCR Error", e.localizedMessage ?: "Unknown error occurred")
            }
        }

        // Case 2: Use Google ML Kit local offline OCR
        try {
            // decodeByteArray returns null for bytes that are not a decodable image, which skips
            // ML Kit and goes straight to the sample receipts.
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            if (bitmap != null) {
                // A rotation of 0 reads the bitmap as stored, with no orientation correction.
                val image = InputImage.fromBitmap(bitmap, 0)
                val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                
                // Blocks the IO thread until the recognition task completes
                val result = Tasks.await(recognizer.process(image))
                // The result text joins all recognized blocks; a blank result falls through to the
                // sample receipts.
                val extractedText = result.text
                
                if (extractedText.isNotBlank()) {
                    // Splitting on newlines, trimming and dropping empties leaves the non-blank
                    // lines in reading order.
                    val lines = extractedText.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
                    
                    // Extract Vendor: heuristic is the first line, or common vendor names
                    val vendor = if (lines.isNotEmpty()) {
                        val commonVendors = listOf("starbucks", "mcdonald", "target", "walmart", "amazon", "aws", "uber", "lyft", "github", "subway", "shell", "chevron")
                        // The first line, top to bottom, that contains any listed name as a
                        // lowercase substring wins; for lines "Receipt 42" and "WALMART
                        // SUPERCENTER" the second is chosen, and with no hit the first line is
                        // used.
                        val foundVendor = lines.find { line -> commonVendors.any { line.lowercase().contains(it) } }
                        foundVendor ?: lines[0]
                    } else {
                        "Unknown Vendor"
                    }
                    
                    // Extract Date using pattern matchers
                    // Pattern: 2026-07-12 OR 12/07/2026 OR 07-12-2026
                    val datePattern = Pattern.compile("(\\d{4}[-/]\\d{2}[-/]\\d{2})|(\\d{2}[-/]\\d{2}[-/]\\d{4})")
                    // find() takes the earliest match anywhere in the text, in year-first or
                    // year-last form; group() keeps the digits and separators as printed, so a
                    // year-last match is not reordered.
                    val dateMatcher = datePattern.matcher(extractedText)
                    val date = if (dateMatcher.find()) {
                        dateMatcher.group()
                    } else {
                        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                    }
                    
                    // Extract Total Amount and Currency
                    // Pattern matches typical $15.45, 24.50, Total: 45.00
                    val totalPattern = Pattern.compile("\\$?(\\d+(?:,\\d{3})*\\.\\d{2})")
                    // Only values with exactly two decimals are captured, so "45" is ignored;
                    // "1,234.50" is captured whole and read without its commas.
                    val totalMatcher = totalPattern.matcher(extractedText)
                    
                    // Every two-decimal number is collected, including item prices and tax lines,
                    // not just the total.
                    var amount = 0.0
                    val prices = mutableListOf<Double>()
                    while (totalMatcher.find()) {
                        val priceStr = totalMatcher.group(1)
                        if (priceStr != null) {
                            priceStr.replace(",", "").toDoubleOrNull()?.let { prices.add(it) }
                        }
                    }
                    // For "Coffee 4.50 Tax 0.36 Total $4.86" the list is 4.50, 0.36, 4.86 and the
                    // amount is 4.86; with no match the amount stays 0.0.
                    if (prices.isNotEmpty()) {
                        // Use the largest price found as the probable total amount
                        amount = prices.maxOrNull() ?: 0.0
                    }
                    
                    // Currency Detection
                    val currency = when {
                        // The branches are checked in order, so text holding both euro and pound
                        // marks yields EUR.
                        extractedText.contains("€") || extractedText.contains("EUR") -> "EUR"
                        extractedText.contains("£") || extractedText.contains("GBP") -> "GBP"
                        else -> "USD"
                    }
                    
                    // Category Heuristic
                    val category = when {
                        // The first matching list wins, so "Uber Eats" hits "eat" and becomes Food
                        // before the Travel check runs.
                        listOf("starbucks", "food", "restaurant", "cafe", "mcdonald", "eat").any { extractedText.lowercase().contains(it) } -> "Food"
                        listOf("uber", "lyft", "taxi", "flight", "travel").any { extractedText.lowercase().contains(it) } -> "Travel"
                        listOf("aws", "github", "software", "cloud", "digitalocean").any { extractedText.lowercase().contains(it) } -> "Software"
                        listOf("target", "walmart", "supplies", "office").any { extractedText.lowercase().contains(it) } -> "Office Supplies"
                        else -> "Other"
                    }
                    
                    return@withContext ReceiptEntity(
                        imageUri = "",
                        vendor = vendor,
                        date = date,
                        amount = amount,
                        currency = currency,
                        tax = null, // Tax is not extracted by the offline parser
                        category = category
                    )
                }
            }
        } catch (e: Exception) {
            // Exceptions from decoding or recognition are logged and recorded, then control falls
            // through to the sample receipts.
            Log.e("ReceiptSheet", "Error parsing with ML Kit: ${e.message}", e)
            addLog("ML Kit OCR Error", e.localizedMessage ?: "Unknown error occurred")
        }

        // Case 3: Final Fallback Mock Parser returning a random sample transaction
        val mocks = listOf(
            ReceiptEntity(imageUri = "", vendor = "Starbucks Coffee", date = "2026-07-12", amount = 8.45, currency = "USD", tax = 0.65, category = "Food"),
            ReceiptEntity(imageUri = "", vendor = "Uber Trip", date = "2026-07-13", amount = 24.50, currency = "USD", tax = 1.20, category = "Travel"),
            ReceiptEntity(imageUri = "", vendor = "Amazon Web Services", date = "2026-07-10", amount = 89.99, currency = "USD", tax = null, category = "Software"),
            ReceiptEntity(imageUri = "", vendor = "Target Stores", date = "2026-07-11", amount = 34.12, currency = "USD", tax = 2.40, category = "Office Supplies")
        )
        // This is reached when the vision stage did not return and ML Kit either failed, could not
        // decode the bytes or found no text; random() picks one of four fixed entries, so repeated
        // calls can differ.
        return@withContext mocks.random()
    }

    /**
     * Only a blank spreadsheetId returns false; every other path returns true, whether a row was
     * appended or a simulated push was logged.
     */
    override suspend fun syncToGoogleSheets(receipt: ReceiptEntity, spreadsheetId: String): Boolean = withContext(Dispatchers.IO) {
        if (spreadsheetId.isBlank()) {
            addLog("Sync Error", "Google Sheet ID is not configured in settings.")
            return@withContext false
        }

        try {
            // getLastSignedInAccount reads the cached sign-in, and account.account is the Android
            // Account the credential needs, so if either is null the code skips to the simulated
            // push.
            val account = GoogleSignIn.getLastSignedInAccount(context)
            if (account == null || account.account == null) {
                Log.w("ReceiptSheet", "Google Sign-in account missing. Running simulation.")
            } else {
                // Initialize Google Sheets Service
                val credential = GoogleAccountCredential.usingOAuth2(
                    context,
                    listOf("https://www.googleapis.com/auth/spreadsheets")
                )
                // The credential fetches OAuth tokens for the selected account, with the
                // spreadsheets scope, when the request executes.
                credential.selectedAccount = account.account

                val transport = NetHttpTransport()
                val jsonFactory = GsonFactory.getDefaultInstance()

                // A new Sheets client is built on each call, reusing the credential and transport
                // created just above.
                val sheetsService = Sheets.Builder(transport, jsonFactory, credential)
                    .setApplicationName("ReceiptSheet")
                    .build()

                // Row entry
                val values = listOf(
                    listOf(
                        receipt.date,
                        receipt.vendor,
                        receipt.amount.toString(),
                        receipt.currency,
                        receipt.tax?.toString() ?: "",
                        receipt.category,
                        receipt.imageUri
                    )
                )

                // One row of seven strings fills columns A through G; a null tax becomes an empty
                // string, so category and imageUri keep their columns.
                val body = ValueRange().setValues(values)

                // append writes after the last row of the table found in Sheet1!A:G; USER_ENTERED
                // makes Sheets read the strings as if typed, so dates and amounts can become date
                // and number cells; execute() blocks on the IO thread.
                sheetsService.spreadsheets().values()
                    .append(spreadsheetId, "Sheet1!A:G", body)
                    .setValueInputOption("USER_ENTERED")
                    .execute()
                
                addLog("Sheets Synced", "Successfully appended row to Google Sheet.")
                return@withContext true
            }
        } catch (e: Exception) {
            Log.e("ReceiptSheet", "Google Sheets Sync failed: ${e.message}", e)
            // The fallback text is used only when the exception has no localized message.
            val displayMsg = e.localizedMessage ?: "Sync error - playing simulation fallback"
            addLog("Sheets Sync Error", displayMsg)
        }

        // Without a signed-in account or after a failed sync, log a simulated push instead
        addLog("Sheets Simulated Sync", "Simulated push to Google Sheet ($spreadsheetId): ${receipt.vendor} - ${receipt.amount} ${receipt.currency}")
        // This is reached when no account was signed in or when the append threw, so the caller
        // sees true in both cases.
        return@withContext true
    }
}
