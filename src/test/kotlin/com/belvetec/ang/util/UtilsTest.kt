package com.belvetec.ang.util

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.belvetec.ang.AppTest
import com.tencent.mmkv.MMKV
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class UtilsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun paymentQrCodeDecodesBackToTheLink() {
        val link = "https://pay.example/p/42?amount=199&currency=RUB"
        val bitmap = QRCodeDecoder.createQRCode(link, 512, ErrorCorrectionLevel.L)!!

        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(link, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun chosenLanguageReachesTheWrappedContextAndTheMarketCheck() {
        MmkvManager.encodeSettings(SettingsManager.PREF_LANGUAGE, "ru")
        val wrapped = MyContextWrapper.wrap(app, SettingsManager.getLocale())
        assertEquals("ru", wrapped.resources.configuration.locales.get(0).language)
        assertTrue(SettingsManager.isRussianMarketLocale())

        MmkvManager.encodeSettings(SettingsManager.PREF_LANGUAGE, "en-US")
        assertEquals(Locale.US, MyContextWrapper.wrap(app, SettingsManager.getLocale()).resources.configuration.locales.get(0))
        assertFalse(SettingsManager.isRussianMarketLocale())
    }

    @Test
    fun hardwareIdStaysTheSameAcrossRestarts() {
        val first = Utils.getRemnawaveHwid(app)
        MMKV.initialize(app)
        assertTrue(first.isNotBlank())
        assertEquals(first, Utils.getRemnawaveHwid(app))
    }
}
