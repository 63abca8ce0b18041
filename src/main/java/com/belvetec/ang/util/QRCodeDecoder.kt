/*
 * Only encodes: turns text into a square QR bitmap through ZXing, returning null when encoding
 * fails.
 */
package com.belvetec.ang.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QRCodeDecoder {
    /** A [size]×[size] black-on-white QR code of [text]; null when it can't be encoded. */
    fun createQRCode(text: String, size: Int, errorCorrectionLevel: ErrorCorrectionLevel): Bitmap? {
        // Text is encoded as UTF-8 bytes, so non-ASCII characters are encoded as UTF-8.
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to errorCorrectionLevel,
        )
        // WriterException, for example when the text is too long for the chosen level, and
        // IllegalArgumentException both become null.
        val matrix = try {
            QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        } catch (e: WriterException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        }
        // The matrix is indexed [x, y] and the pixels run row by row: for size 3, i = 5 is x 2, y
        // 1.
        val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
