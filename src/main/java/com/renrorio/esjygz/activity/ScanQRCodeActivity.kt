package com.renrorio.esjygz.activity

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * 扫码界面：zxing的扫码Activity
 */
class ScanQRCodeActivity : CaptureActivity()
