/*
 * Checks the QR scanning round trip. The page's scanQrcode starts ScanQRCodeActivity for a result
 * with MainActivity.REQUEST_CODES_SCAN_QRCODE. The scanned text then comes back through zxing's
 * Scan.RESULT extra and reaches the callback named in the call, or qrcodeCallback when the name is
 * empty.
 */
package com.renrorio.esjygz

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.renrorio.esjygz.activity.MainActivity
import com.renrorio.esjygz.activity.ScanQRCodeActivity
import com.renrorio.esjygz.utils.GlobalVar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ScanTest : AppTest() {
    /** What the scanner returns for [text], as zxing's CaptureActivity does. */
    private fun scanned(text: String) = Intent()
            .putExtra(Intents.Scan.RESULT, text)
            .putExtra(Intents.Scan.RESULT_BYTES, text.toByteArray())

    @Test
    fun scannedTextReachesTheNamedCallback() {
        launch()
        page.scanQrcode("onScan")
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScanQRCodeActivity::class.java.name, scan.intent.component!!.className)
        assertEquals(MainActivity.REQUEST_CODES_SCAN_QRCODE, scan.requestCode)
        // The quote, newline and backslash show that the text reaches the callback unchanged after
        // any escaping on the way.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, scanned("it's\na\\b"))
        assertEquals("it's\na\\b", argumentOf("onScan"))
    }

    @Test
    fun cancelCallsNothingAndNoNameCallsQrcodeCallback() {
        launch()
        page.scanQrcode("")
        // A cancelled scan comes back with no data; lastUrl staying on the home page shows that
        // nothing else was loaded.
        answer(activity, Activity.RESULT_CANCELED, null)
        assertEquals(GlobalVar.HOME_PAGE, lastUrl)
        page.scanQrcode("")
        answer(activity, Activity.RESULT_OK, scanned("A1"))
        assertEquals("A1", argumentOf("qrcodeCallback"))
    }

    @Test
    fun scannerOpensWithTheBarcodeView() {
        // Camera permission is granted before launch so that the scanner can open its preview.
        grant(CAMERA)
        launch()
        page.scanQrcode("onScan")
        val scanner = Robolectric.buildActivity(ScanQRCodeActivity::class.java,
                shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        // isShown is true only when the view and all of its ancestors are visible, so this shows
        // the whole scanner layout is on screen.
        assertTrue(scanner.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner).barcodeView.isShown)
    }
}
