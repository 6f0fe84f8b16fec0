// Stand-in for ML Kit's Latin-script recognizer options: ML Kit runs only on a phone. Tesseract's
// English model plays the Latin recognizer here.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
