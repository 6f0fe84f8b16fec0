// Stand-in for ML Kit's text recognition: ML Kit runs only on a phone (Google Play services and
// Android-only native code). This recognizer hands the image to Debian's Tesseract (`tesseract`).
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class Text(val text: String)

class TextRecognizer internal constructor() {
    /** Writes the bitmap as PNG and returns what `tesseract <file> stdout` prints; a failure fails the Task. */
    fun process(image: InputImage): Task<Text> = Tasks.call({ Thread(it).start() }) {
        val file = File.createTempFile("ocr", ".png")
        try {
            file.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", file.path, "stdout")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val text = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "tesseract exited with ${process.exitValue()}" }
            Text(text)
        } finally {
            file.delete()
        }
    }
}
