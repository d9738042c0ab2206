/*
 * Turns text into a square black-and-white QR bitmap with ZXing, returning null instead of
 * throwing when the input is blank, the size is not positive, or encoding fails.
 */
package com.misano.app.ui.components

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrCodeGenerator {

    fun generateQrBitmap(content: String, sizePx: Int = 512): Bitmap? {
        if (content.isBlank() || sizePx <= 0) return null
        return try {
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 2,
            )
            // The content is trimmed before encoding, and the matrix is requested at sizePx by
            // sizePx so that the pixel loop below can index it with the same bounds.
            val matrix = QRCodeWriter().encode(
                content.trim(),
                BarcodeFormat.QR_CODE,
                sizePx,
                sizePx,
                hints,
            )
            val width = sizePx
            val height = sizePx
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                val offset = y * width
                for (x in 0 until width) {
                    // Fills the array row by row: pixel (x, y) lands at y * width + x, so x=3, y=2
                    // at width 512 goes to index 1027.
                    pixels[offset + x] = if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE
                }
            }
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, width, 0, 0, width, height)
            }
        } catch (_: Exception) {
            null
        }
    }
}
