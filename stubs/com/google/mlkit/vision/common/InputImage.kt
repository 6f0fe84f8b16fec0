// Stand-in for ML Kit's InputImage: ML Kit runs only on a phone (Google Play services and
// Android-only native code). It only holds the bitmap for the Tesseract-backed TextRecognizer.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
