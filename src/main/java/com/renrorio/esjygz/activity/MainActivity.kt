/*
 * Hosts one full-screen WebView that loads GlobalVar.HOME_PAGE and links it to native features.
 * JsObj is exposed to page scripts as "android", and native results go back by loading
 * "javascript:" URLs into the same WebView. onCreate must run first: it builds the shared helpers,
 * registers the download and SMS-result receivers, then calls initWebView. Work the page starts
 * (photo picking, QR scanning, file choosing) comes back through onActivityResult by request code.
 * SMS outcomes arrive through sendSmsResult, and location results reach JsObj.returnpoi through
 * LocationManager's callback.
 */
package com.renrorio.esjygz.activity

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.telephony.SmsManager
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView

import com.renrorio.esjygz.R
import com.renrorio.esjygz.interfaces.LocalcationResultCallback
import com.renrorio.esjygz.interfaces.WVCallBack
import com.renrorio.esjygz.receiver.DownloadReceiver
import com.renrorio.esjygz.utils.BaseWebViewClient
import com.renrorio.esjygz.utils.BasicWebViewClientEx
import com.renrorio.esjygz.utils.FileUtils
import com.renrorio.esjygz.utils.GlobalVar
import com.renrorio.esjygz.utils.ImageUtils
import com.renrorio.esjygz.utils.LocationManager
import com.renrorio.esjygz.utils.MyDownloadManager
import com.renrorio.esjygz.utils.MyFileDownloadManager
import com.renrorio.esjygz.utils.NetUtils
import com.renrorio.esjygz.utils.PermissionUtils
import com.renrorio.esjygz.utils.SharedUtils
import com.renrorio.esjygz.utils.SslPinningWebViewClient
import com.renrorio.esjygz.utils.ToastUtils
import com.google.zxing.integration.android.IntentIntegrator
import com.orhanobut.logger.Logger

import java.net.URI
import java.nio.charset.Charset
import java.util.Calendar
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONException
import org.json.JSONObject

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class MainActivity : AppCompatActivity() {
    /**
     * Set to this activity in onCreate and used by JsObj and DefWvCallback for toasts, dialogs and
     * network checks, so none of them may run before onCreate assigns it.
     */
    lateinit var context: Context
    lateinit var jsObj: JsObj

    /**
     * When non-null, onKeyDown returns false for the back key before any history or exit handling.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Filled from SmsManager.getDefault() in onCreate; sendSms dereferences it with !!, so it
     * relies on onCreate having run.
     */
    private var smsManager: SmsManager? = null
    /**
     * Registered on the application context in onCreate and unregistered on that same context in
     * onDestroy; the two contexts must match or unregistering throws.
     */
    private val downloadReceiver = DownloadReceiver()
    /**
     * Gets one broadcast for each message part sent by sendSms, because each part carries its own
     * PendingIntent.
     */
    private lateinit var sendSmsResult: BroadcastReceiver

    private lateinit var shared: SharedUtils
    private lateinit var permissionUtils: PermissionUtils
    private lateinit var locationManager: LocationManager
    private var imgurl: String? = null
    /**
     * Single-Uri file callback kept by the openFileChooser overloads; answered and cleared in
     * onActivityResult under FILECHOOSER_RESULTCODE.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Multi-Uri file callback from onShowFileChooser; at most one is pending, because an older one
     * is answered with null before it is replaced.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null

    /////////////////////////////////////////////////////////// APP Start
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status bar through window flags on every API level; hideNavi adds the
        // navigation-bar flags on newer ones.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_main)
        // Must come after setContentView, because showSplash looks up iv_img in the inflated
        // layout.
        showSplash()
        context = this
        shared = SharedUtils(context)
        jsObj = JsObj()
        permissionUtils = PermissionUtils(this)
        //初始化权限
        permissionUtils.initPermission()
        // Location results are forwarded as plain strings to jsObj.returnpoi, which passes them to
        // the page's poiresult function.
        val localcationResultCallback = object : LocalcationResultCallback{
            override fun result(str: String) {
                jsObj.returnpoi(str)
            }
        }
        locationManager = LocationManager(applicationContext, localcationResultCallback)
        //下载控制
        val intentFilter = IntentFilter("com.renrorio.esjygz.receiver")
        // 添加其他的action
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Listens both for the app's own action and for system download completion, so
        // downloadReceiver sees every finished DownloadManager task.
        applicationContext.registerReceiver(downloadReceiver, intentFilter)

        //短信监听 设置短信发送成功、收到回执服务
        smsManager = SmsManager.getDefault()
        // Registered without a handler, so onReceive runs on the main thread and can call the
        // WebView directly. resultCode is the code the system reported for that part's
        // PendingIntent.
        sendSmsResult = object : BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent?) {
                Logger.e("SendMsgResult:" + resultCode)
                if (resultCode == Activity.RESULT_OK) {
                    var msg = intent?.extras?.getString("msg")
                    var phoneNo = intent?.extras?.getString("phoneNo")
                    // Builds toast text from a phone prefix plus a message clause; a missing
                    // number or message switches each half to its generic wording.
                    msg = (if (phoneNo == null) {"未知号码"} else { "号码"+phoneNo+"：" }) + (if (msg == null) {",短消息发送成功"} else {",短消息\"$msg\"发送成功"})
                    ToastUtils.showToast(this@MainActivity,msg)

                    var data = intent?.extras
                    val result = JSONObject()
                    result.put("success", true)
                    // With no extras, only "success" is sent to the page; Bundle getLong and
                    // getInt give 0 for missing keys.
                    if (data != null) {
                        result.put("ticket", data.getLong("ticket"))
                        result.put("index", data.getInt("index"))
                        result.put("size", data.getInt("size"))
                        result.put("msg", data.getString("msg"))
                        result.put("phoneNo", data.getString("phoneNo"))
                    }
                    // JSONObject.quote turns the JSON text into a JavaScript string literal, so
                    // sendSmsCallback receives a string that the page must parse itself.
                    var rt = JSONObject.quote(result.toString(0))
                    findViewById<WebView>(R.id.wv_webview).loadUrl("javascript:sendSmsCallback(" + rt +")")
                }
                else {
                    // Failure path: same payload with success false, shown as a blocking alert
                    // instead of a toast.
                    var msg = intent?.extras?.getString("msg")
                    var phoneNo = intent?.extras?.getString("phoneNo")
                    msg = (if (phoneNo == null) {"未知号码"} else { "号码"+phoneNo+"：" }) + (if (msg == null) {",短消息发送失败"} else {",短消息\"$msg\"发送失败"})
                    ToastUtils.showAlert(this@MainActivity,msg)

                    var data = intent?.extras
                    val result = JSONObject()
                    result.put("success", false)
                    if (data != null) {
                        result.put("ticket", data.getLong("ticket"))
                        result.put("index", data.getInt("index"))
                        result.put("size", data.getInt("size"))
                        result.put("msg", data.getString("msg"))
                        result.put("phoneNo", data.getString("phoneNo"))
                    }
                    var rt = JSONObject.quote(result.toString(0))
                    findViewById<WebView>(R.id.wv_webview).loadUrl( "javascript:sendSmsCallback(" + rt +")")
                }
            }
        }
        // Uses the same action string that sendSms puts on every part's intent; the two must stay
        // equal or no result ever arrives.
        registerReceiver(sendSmsResult, IntentFilter(ACTION_SEND_SMS))
        // 设置
        initWebView(GlobalVar.HOME_PAGE)
    }

    /**
     * 释放资源
     */
    override fun onDestroy() {
        // Receivers are unregistered first so no SMS or download broadcast reaches the WebView
        // while it is being torn down.
        applicationContext.unregisterReceiver(downloadReceiver)
        unregisterReceiver(sendSmsResult)
        // createInstance must run before getInstance, or getInstance throws on older platforms.
        CookieSyncManager.createInstance(applicationContext)
        CookieManager.getInstance().removeAllCookie()
        CookieSyncManager.getInstance().sync()
        // Detaching both clients stops late page callbacks from reaching MyWebChromeClient or the
        // WebViewClient after this point.
        findViewById<WebView>(R.id.wv_webview).webChromeClient = null
        findViewById<WebView>(R.id.wv_webview).webViewClient = null

        val webSettings = findViewById<WebView>(R.id.wv_webview).settings
        webSettings.javaScriptEnabled = false
        findViewById<WebView>(R.id.wv_webview).clearCache(true)
        super.onDestroy()
    }

    /////////////////////////////////////////////////////////////////////// 视图, 定时器----------------- Start
    private var handler = Handler()
    /**
     * Shows the splash image and hides it after GlobalVar.WAIT_TIME milliseconds through
     * runStartNew.
     */
    private fun showSplash() {
        findViewById<ImageView>(R.id.iv_img).visibility = View.VISIBLE
        // 延迟时间
        handler.postDelayed(runStartNew, GlobalVar.WAIT_TIME)
        hideNavi()
    }

    @SuppressLint("ResourceAsColor")
    fun hideNavi() {
        // Below Lollipop only the FLAG_FULLSCREEN set in onCreate applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView = window.decorView
            // With IMMERSIVE_STICKY, a swipe shows the bars for a moment and they hide again
            // without a new call.
            val uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decorView.systemUiVisibility = uiOptions
        }
    }

    private val runStartNew = Runnable {
        findViewById<ImageView>(R.id.iv_img).visibility = View.GONE
    }
    /**
     * Posted from the DefWvCallback dialog, so any load error ends the activity once it is
     * acknowledged.
     */
    private val runExit = Runnable {
        finish()
    }
    ///////////////////////////////////////////////////////////////////////--------------------------- 视图, 定时器 End

    // 拍照 or 调相册 返回结果
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A QR result is handled first and always returns, so the photo and file branches never
        // see this request code.
        if (requestCode == MainActivity.REQUEST_CODES_SCAN_QRCODE){
            val result = IntentIntegrator.parseActivityResult(resultCode, data)
            var callbackJsdata:String? = null
            // When nothing was scanned, the page callback is never invoked.
            if (result.contents == null && result.rawBytes==null) {
                return
            } else {
                // 通过result.getContents()获取string 类型的数据
                callbackJsdata = result.contents
                // byte[] getRawBytes() 获取二进制数组
                val rawData = result.rawBytes
                // Text contents win; only when they are null are the raw bytes decoded as UTF-8.
                if(callbackJsdata!=null)
                    Logger.e("Text===="+ callbackJsdata)
                else{
                    val charset = Charset.forName("UTF-8")
                    callbackJsdata = String(rawData,charset)
                    Logger.e("RawBytes AS Text===="+ callbackJsdata)
                }
                // A result code of 1 prefixes the data: for "abc" the page gets
                // "resultCode:1\r\nabc".
                if (resultCode==1){
                    callbackJsdata = "resultCode:" + resultCode + "\r\n" + callbackJsdata
                }
                // Calls the function name last stored by scanQrcode, defaulting to qrcodeCallback.
                val invokeJsCmd = getInvokeJsCmd(qrcodeCallback,callbackJsdata)
                Logger.e("Msg="+invokeJsCmd)
                findViewById<WebView>(R.id.wv_webview).loadUrl(invokeJsCmd)
                return
            }
        }
        if (requestCode == REQUEST_CODES_TAKE_PHOTO) {
            if (data == null) return
            val uri = data.data
            if (uri != null) {
                var picturePath: String? = null
                // On Android N and above, result codes 1 and 2 resolve the path through
                // getFPUriToPath; every other case uses getImageAbsolutePath.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (resultCode == 1 || resultCode == 2) {
                        picturePath = FileUtils.getFPUriToPath(applicationContext, uri)
                    } else {
                        picturePath = FileUtils.getImageAbsolutePath(applicationContext, uri)
                    }
                } else {
                    picturePath = FileUtils.getImageAbsolutePath(applicationContext, uri)
                }
                Logger.i("resultCode is %s，Path：%s", resultCode, picturePath)
                var retMethod = ""
                // Result code 1 means image and 2 means video. Any other code checks the URI text
                // for "video" first, then "image", so a URI containing both is treated as video
                // and one containing neither leaves retMethod empty.
                if (resultCode == 1) {
                    retMethod = getMethod("image", picturePath!!)
                } else if (resultCode == 2) {
                    retMethod = getMethod("video", picturePath!!)
                } else {
                    val tmp = uri.toString()
                    if (tmp.contains("video")) {
                        retMethod = getMethod("video", picturePath!!)
                    } else if (tmp.contains("image")) {
                        retMethod = getMethod("image", picturePath!!)
                    }
                }
                // An empty retMethod means the type could not be decided, so nothing is sent to
                // the page.
                if (retMethod.isNotEmpty()) {
                    findViewById<WebView>(R.id.wv_webview).loadUrl(retMethod)
                }
            }                ///////////////////////////////////////权限部分
        } else if (requestCode == 123) {
            permissionUtils.onResult()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != REQUEST_SELECT_FILE || uploadMessage == null) {//首先检查参数
                return
            }
            //返回的数据
            uploadMessage!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult
            (resultCode, data))
            uploadMessage = null
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) {
                return
            }
            // A cancelled or failed pick answers the page with null, so the upload form is
            // released either way.
            val result = if (data == null || resultCode != Activity.RESULT_OK)
                null
            else
                data.data
            mUploadMessage!!.onReceiveValue(result)
            mUploadMessage = null
        }
    }

    /**
     * Reads the whole file into memory and returns a javascript: URL that passes it as a base64
     * data URL: video goes to setVideo, image to displayImgBase64, and any other type gives "".
     */
    private fun getMethod(fileType: String, filePath: String): String {
        return if (fileType == "video") {
            val hd = "data:video/mp4;base64," + FileUtils.encodeFile2Base64Str(filePath)
            "javascript:setVideo('"+ hd +"')"
        } else if (fileType == "image") {
            // 直接压缩到内存
            val bitmap = FileUtils.compressImage2Bitmap(filePath)
            var base64 = ImageUtils.convertIconToString(bitmap)
            // 后置处理
            base64 = "data:image/jpeg;base64," + base64
            // The bitmap is recycled only after it has been encoded, since it cannot be read
            // afterwards.
            bitmap.recycle()
            "javascript:displayImgBase64('" + base64 + "')"
        } else {
            ""
        }
    }

    /**
     * quote escapes the text and adds the surrounding quotes: funcName "cb" with msg a"b gives
     * javascript:cb("a\"b").
     */
    private fun getInvokeJsCmd(funcName: String, msg: String?): String {
        return "javascript:$funcName(${JSONObject.quote(msg)})"
    }

    /**
     * Works with lastClick and timeNow to form the press-back-twice-to-exit rule in onKeyDown.
     */
    internal var backCount = 0
    /**
     * Back first closes nothing while customView is set, then walks the WebView history unless the
     * page is the home or index page, and otherwise asks for a second press.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (customView != null) {
                return false
            } else if (findViewById<WebView>(R.id.wv_webview).canGoBack() && findViewById<WebView>(R.id.wv_webview).url != GlobalVar.HOME_PAGE && !findViewById<WebView>(R.id.wv_webview).url.contains(GlobalVar.INDEX_PAGE)) {
                //没到首页后返回到上一页
                backCount = 0
                findViewById<WebView>(R.id.wv_webview).goBack()
                return true
            }
            timeNow = Calendar.getInstance().timeInMillis
            // Example: a press at 0 ms shows the toast; a press at 2000 ms falls through to super
            // and leaves; a press at 4000 ms instead shows the toast again.
            if (backCount == 0 || timeNow - lastClick > 3000) {
                lastClick = timeNow
                backCount = 1
                ToastUtils.showToast(context, "再按一次退出程序")
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Shared by downApk, downFile and DefDownloadListener. 0 means no task, and each new download
     * cancels the previous one by this id.
     */
    private var downloadId: Long = 0
    private var timeNow: Long = 0
    /**
     * Starts at construction time, which matters only until the first back press sets it.
     */
    private var lastClick: Long = Calendar.getInstance().timeInMillis
    private fun initWebView(homePageUrl: String) {
        findViewById<WebView>(R.id.wv_webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.wv_webview).settings.domStorageEnabled = true
        // Page scripts reach this object as window.android; only methods marked
        // @JavascriptInterface are callable from the page.
        findViewById<WebView>(R.id.wv_webview).addJavascriptInterface(jsObj, "android")
        findViewById<WebView>(R.id.wv_webview).settings.useWideViewPort = true // 关键点
        findViewById<WebView>(R.id.wv_webview).settings.allowFileAccess = true // 允许访问文件
        // Every load goes to the network and skips the HTTP cache.
        findViewById<WebView>(R.id.wv_webview).settings.cacheMode = WebSettings.LOAD_NO_CACHE
        findViewById<WebView>(R.id.wv_webview).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById<WebView>(R.id.wv_webview).settings.allowFileAccessFromFileURLs = true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<WebView>(R.id.wv_webview).settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        findViewById<WebView>(R.id.wv_webview).webChromeClient = MyWebChromeClient()

        // If USE_LICENSE is false, BaseWebViewClient is used. If it is true, BasicWebViewClientEx
        // is used on Lollipop and above, otherwise SslPinningWebViewClient. All three report
        // errors to a DefWvCallback.
        if (!GlobalVar.USE_LICENSE){
            findViewById<WebView>(R.id.wv_webview).webViewClient = BaseWebViewClient(applicationContext, DefWvCallback())
        }
        else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<WebView>(R.id.wv_webview).webViewClient = BasicWebViewClientEx(applicationContext, DefWvCallback())
            }
            else{
                findViewById<WebView>(R.id.wv_webview).webViewClient = SslPinningWebViewClient(applicationContext, DefWvCallback())
            }
        }

        findViewById<WebView>(R.id.wv_webview).setDownloadListener(DefDownloadListener())
        // When offline, the error dialog is shown and the home page is never loaded; acknowledging
        // the dialog exits.
        if (!NetUtils.isConnect(context)) {
            DefWvCallback().onError("请检查网络是否连接")
            return
        }
        findViewById<WebView>(R.id.wv_webview).loadUrl(homePageUrl)
    }

    ////////////////////////////////////////////////////////////////// Webview相关---------------- Start
    var qrcodeCallback = "qrcodeCallback"

    /**
     * Grows by one for each sendSms call; all parts of one message share the value, so the first
     * call uses ticket 1.
     */
    private var smsTicket = AtomicLong(0)
    // 每条短信分段各用一个请求码，回执才带上各自的extras
    private var smsRequestCode = AtomicInteger(0)
    /**
     * 负责H5交互
     */
    inner class JsObj {
        @JavascriptInterface
        fun openImage(img: String, imageUrls: Array<String>) {
        }

        /**
         * 判断网络是否连接
         */
        @JavascriptInterface
        fun isNetworkConnected(): Boolean {
            return NetUtils.isConnect(context)
        }

        /**
         * 发送短信
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun sendSms(phoneNo: String, msg: String): String {
            //检查短信权限
            permissionUtils.checkAndGetPermission(Manifest.permission.SEND_SMS)
            // divideMessage splits the text into parts that each fit the single-SMS length limit.
            var msgList = smsManager!!.divideMessage(msg)
            val ticket = smsTicket.incrementAndGet()
            val size = msgList.size
            Logger.e("smsManager:%s;ticket:%s,msgSize:%s", smsManager!=null, ticket, size)
            var ex:Exception? = null

            // An exception stops the loop part-way, but parts already handed to the system still
            // report through sendSmsResult.
            try {
                var index = 0
                for(msg in msgList) {
                    val intent = Intent().setAction(ACTION_SEND_SMS)
                    intent.putExtra("ticket", ticket)
                    intent.putExtra("index", index++)
                    intent.putExtra("size", size)
                    intent.putExtra("msg", msg)
                    intent.putExtra("phoneNo", phoneNo)
                    smsManager?.sendTextMessage(phoneNo, null, msg, PendingIntent.getBroadcast(this@MainActivity, smsRequestCode.incrementAndGet(), intent, 0), null)
                }
            }catch (e:Exception){
                ex = e
                Logger.e(e, "短信发送错误")
            }

            var rst = JSONObject()
            // A SecurityException is reported as a missing-permission message; any other exception
            // gets a generic error text.
            if (ex!=null) {
                rst.put("status", false)
                if (ex is SecurityException) {
                    rst.put("errorMsg", "没有获得短信权限")
                }else{
                    rst.put("errorMsg", "未知错误")
                }
            }
            else
                rst.put("status", true)
            // Ticket and size are always returned, even on failure, so the page can match later
            // callbacks to this call.
            rst.put("ticket", ticket)
            rst.put("size", size)
            return rst.toString(0)
        }

        // Lets only the first newVer call on this JsObj start a version check; later calls just
        // log.
        private var isVersionCheck = false

        /**
         * 新版本
         */
        @JavascriptInterface
        fun newVer(url: String, versonCode: Int, versionName: String, isCompellent: Boolean) {
            Logger.e("lastVersion: " + versonCode + "-" + versionName + "-" + url)
            if (!isVersionCheck) {
                isVersionCheck = true
                // The check is moved to the UI thread because it may show a dialog.
                runOnUiThread { checkVersion(url, versonCode, versionName, isCompellent=isCompellent) }
            }
        }

        /**
         * 当前版本
         */
        @JavascriptInterface
        fun curVer(): String {
            // The installed versionCode as text, or "0" when the package lookup failed.
            return versionCode.toString()
        }

        @JavascriptInterface
        fun saveData2Phone(userKey: String, userData: String) {
            shared.writeSP(userKey, userData)
        }

        @JavascriptInterface
        fun getPhoneData(userKey: String, callBack: String): String {
            // Returns the stored value directly and, when callBack is non-empty, also passes it
            // quoted to that page function on the UI thread.
            val data = shared.getSP(userKey)
            if ("" != callBack) {
                runOnUiThread {
                    findViewById<WebView>(R.id.wv_webview).loadUrl("javascript:"+ callBack +"(" + JSONObject.quote(data) + ")")
                }
            }
            return data
        }

        @JavascriptInterface
        fun clearPhoneData() {
            shared.clearSP()
        }

        /**
         * 拍照或者调用相册
         */
        @JavascriptInterface
        fun takePhoto() {
            // The picked file comes back in onActivityResult under REQUEST_CODES_TAKE_PHOTO, with
            // a result code that tells image from video.
            startActivityForResult(Intent(this@MainActivity, SelectPicActivity::class.java), MainActivity.REQUEST_CODES_TAKE_PHOTO)
        }

        @JavascriptInterface
        fun scanQrcode(callback:String){
            // An empty name falls back to the default qrcodeCallback.
            qrcodeCallback = if (callback.length > 0) callback else "qrcodeCallback"
            val integrator = IntentIntegrator(this@MainActivity)
            // Swaps the library's default scanner screen for ScanQRCodeActivity.
            integrator.captureActivity = ScanQRCodeActivity::class.java
            val intent = integrator.createScanIntent()
            this@MainActivity.startActivityForResult(intent,MainActivity.REQUEST_CODES_SCAN_QRCODE)
        }

        /**
        *开启定位
        */
        @JavascriptInterface
        fun location(){
            // Results arrive later through the LocationManager callback, which calls returnpoi.
            locationManager.startLocation()
        }

        // Not marked @JavascriptInterface, so the page cannot call it; only the location callback
        // does.
        fun returnpoi(name:String){
            findViewById<WebView>(R.id.wv_webview).loadUrl("javascript:poiresult(" + JSONObject.quote(name) +  ")")
        }

    }

    /**
     * 保存 id 与 key
     */
    private fun saveDate2Shared(id: String, k: String) {
        shared.writeSP("id", id)
        shared.writeSP("key", k)
    }
    ////////////////////////////////////////////////////////////////// Webview相关---------------- End



    ////////////////////////////////////////////////////////////////// Webview封装类 Start---------------- Start
    inner class MyWebChromeClient : WebChromeClient() {

        /**
         * The result is cancelled at once, so the script continues without waiting for the alert
         * to be dismissed.
         */
        override fun onJsAlert(view: WebView, url: String, message: String?, result: JsResult): Boolean {
            if (message != null) {
                ToastUtils.showAlert(this@MainActivity.context, message)
            }
            result.cancel()
            return true
        }

        /**
         * Each button and the cancel listener settle the JsResult exactly once; the key listener
         * consumes all keys, so Back cannot close the dialog unresolved.
         */
        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            val builder = AlertDialog.Builder(this@MainActivity)
            builder.setMessage(message)
            builder.setPositiveButton("确定") { dialog, which -> result.confirm() }
            builder.setNeutralButton("取消") { dialog, which -> result.cancel() }
            builder.setOnCancelListener { dialog -> result.cancel() }
            builder.setOnKeyListener { dialog, keyCode, event ->
                //  禁止响应按键事件
                true
            }
            builder.create().show()
            return true
        }

        override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
            return super.onJsPrompt(view, url, message, defaultValue, result)
        }

        //下面代码为上传文件的代码
        //表单的图片上传
        fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
            // All three openFileChooser overloads end here; the accept type and capture arguments
            // are ignored and only images are offered.
            mUploadMessage = uploadMsg
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "image/*"
            this@MainActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
        }

        fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
            openFileChooser(uploadMsg)
        }

        override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
            openFileChooser(uploadMsg)
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onShowFileChooser(mWebView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
            // An older pending callback is answered with null first, since the WebView waits for
            // every chooser callback to be answered.
            if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
            }
            uploadMessage = filePathCallback
            val intent = fileChooserParams.createIntent()
            try {
                startActivityForResult(intent, REQUEST_SELECT_FILE)
            } catch (e: ActivityNotFoundException) {
                uploadMessage = null
                return false
            }
            return true
        }
    }
    //////////////////////////////////////////////////////////////////Webview封装类  End---------------- End


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        //权限请求结果回调
        //需要下边这个if的原因是假如在第一次请求权限的时候我们拒绝了 第二次申请就不再弹出申请框
        //此时需要我们自己写一个diaLog来提示用户 我们需要这个权限请到设置里边修改
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 只处理启动时的权限请求，请求码即首个缺少权限的下标
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode < grantResults.size) {
            // Example: permissions [A, B] with requestCode 1 checks only grantResults[1], the
            // result for B.
            if (grantResults[requestCode] != PackageManager.PERMISSION_GRANTED) {
                // A false rationale after a denial means the user chose not to be asked again, so
                // only the app settings screen can grant it; otherwise the activity closes.
                if (!shouldShowRequestPermissionRationale(permissions[requestCode])) {
                    permissionUtils.showDialogTipUserGoToAppSetting(requestCode)
                } else {
                    finish()
                }
            } else {
                ToastUtils.showToast(this, permissions[requestCode] + "获取成功")
            }
        }
    }

    ///////////////////////////////////////////////////////// 版本控制 Start-----------
    private lateinit var downloadManager: MyDownloadManager
    /**
     * Makes a new MyDownloadManager on each call and cancels the task in downloadId before
     * starting one titled with APP_NAME and the version name.
     */
    fun downApk(url: String, versonName: String) {
        downloadManager = MyDownloadManager(applicationContext)
        if (downloadId != 0L) {
            downloadManager.clearCurrentTask(downloadId)
        }
        downloadId = downloadManager.downloadBySystem(url, GlobalVar.APP_NAME + "_" + versonName,
                "application/vnd.android.package-archive")
    }

    /**
     * Same flow as downApk, with the given file name in the title and the same MIME type.
     */
    fun downFile(url: String, fileName: String) {
        downloadManager = MyDownloadManager(applicationContext)

        if (downloadId != 0L) {
            downloadManager.clearCurrentTask(downloadId)
        }
        downloadId = downloadManager.downloadBySystem(url, GlobalVar.APP_NAME + "_" + fileName,
                "application/vnd.android.package-archive")
    }

    /**
     * "Update" starts the download; "later" only closes the dialog, unless the update is
     * compulsory, which ends the activity.
     */
    fun alertDialog(url: String, versionName: String, isCompellent: Boolean) {
        val builder = AlertDialog.Builder(this, R.style.warning_dialog)
        builder.setMessage("发现新版本，立即更新？")
        builder.setPositiveButton("更新") { di, i ->
            di.dismiss()
            downApk(url, versionName)
        }
        builder.setNegativeButton("以后再说") { di, i ->
            di.dismiss()
            if (isCompellent)
                finish()
        }
        builder.create().show()
    }

    //////////////////version compare
    fun checkVersion(url: String, verCode: Int, versionName: String, isCompellent: Boolean) {
        // The dialog appears only when the installed code is lower; an equal or higher one shows
        // nothing.
        if (versionCode < verCode) {
            alertDialog(url, versionName, isCompellent)
        }
    }

    val versionCode: Int
        get() {
            // Stays 0 if the own package cannot be found, so any positive server version code then
            // triggers the update dialog.
            var versionCode = 0
            try {
                val packageManager = applicationContext.packageManager
                val packageInfo = packageManager.getPackageInfo(applicationContext.packageName, 0)
                versionCode = packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return versionCode
        }
    ///////////////////////////////////////////////////////// 版本控制 End-----------


    inner class DefDownloadListener : DownloadListener {
        /**
         * Blank or null URLs only get a toast. When DOWNLOAD_SAME_HOST is set, a host differing
         * from the home page's host is refused with an alert.
         */
        override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
            if (url!=null && !url.isBlank()){
                var downloadUri = URI.create(url)
                val homeUri = URI.create(GlobalVar.HOME_PAGE)
                if (GlobalVar.DOWNLOAD_SAME_HOST && downloadUri.host != homeUri.host) {
                    ToastUtils.showAlert(this@MainActivity,
                            "下载路径错误，下载路径与应用域名不一致\r\n下载路径域名：${downloadUri.host}\r\n应用域名：${homeUri.host}")
                    return
                }
                val downloader = MyFileDownloadManager(this@MainActivity)
                // The reported MIME type is passed on when present; otherwise the extension taken
                // from the URL is used instead.
                val extension: String = mimetype ?: MimeTypeMap.getFileExtensionFromUrl(url)
                if (downloadId != 0L) {
                    downloader.clearCurrentTask(downloadId)
                }
                // The content-disposition header, or "" when absent, serves as the download's
                // name.
                downloadId = downloader.downloadBySystem(url, contentDisposition?:"", extension)
            }
            else{
                ToastUtils.showToast(applicationContext, "DownloadUrl fail:"+url)
            }
        }
    }

    /**
     * Shows every load error twice, as an alert and as a dialog whose only button posts runExit,
     * so acknowledging any error closes the activity.
     */
    inner class DefWvCallback:WVCallBack{
        override fun onError(errorCode: Int, description: String, failingUrl: String) {
            // Builds one text from the description and error code, shows it through the
            // one-argument onError, and logs the failing URL.
            onError("onReceivedError:" + description + " \n errorcode=" + errorCode)
            Log.e(MainActivity.javaClass.name, "URL:" + failingUrl + " ,\r\nErrorCode:" + errorCode + " ,\r\nDesc:" + description)
        }
        fun onError(message: String) {
            var message = message
            // When offline, the given message is replaced by the network prompt, whatever the real
            // cause was.
            if (!NetUtils.isConnect(context)) {
                message = "请检查网络是否连接"
            }
            ToastUtils.showAlert(context, message)
            val builder = AlertDialog.Builder(context)
            builder.setMessage(message)
            builder.setPositiveButton("提示") { dialog, which -> handler.post(runExit) }
            builder.create().show()
        }


    }



    /**
     * Request codes here must stay distinct from each other and from 123, because onActivityResult
     * dispatches only on their values.
     */
    companion object {
        val REQUEST_CODES_TAKE_PHOTO = 1
        val REQUEST_CODES_SCAN_QRCODE = 2

        val REQUEST_SELECT_FILE = 100
        private val FILECHOOSER_RESULTCODE = 101

        /**
         * The action put on sendSms intents and the one in sendSmsResult's filter; both read this
         * constant, which keeps them matched.
         */
        val ACTION_SEND_SMS = "3"
        val ACTION_BACK_SMS = "4"
    }

}
