/*
 * Drives MainActivity's WebView clients and bridge the way the page and the user would. The tests
 * cover phone storage, link handling, load errors, script dialogs, file inputs, the back key and
 * TLS requests. client and chrome are read from the WebView's shadow after launch, so each test
 * sees the clients the activity installed. File inputs start an activity for result, and
 * SystemWebViewFileChooser converts its answer back into uris for the page's callback. Most checks
 * read the latest dialog, toast or loaded URL, so their order within a test matters.
 */
package com.renrorio.esjygz

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.KeyEvent
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.renrorio.esjygz.activity.MainActivity
import com.renrorio.esjygz.utils.GlobalVar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate

/** Plays the system WebView's part in reading a file chooser's answer. */
@Implements(WebChromeClient.FileChooserParams::class)
class SystemWebViewFileChooser {
    companion object {
        /**
         * parseResult is a static method of FileChooserParams, so the shadow must be a JvmStatic
         * companion function. It gives the single data uri only for RESULT_OK and null otherwise.
         */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@Config(shadows = [SystemWebViewFileChooser::class])
class PageTest : AppTest() {
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient

    private fun back() {
        // Back is sent as a down event then an up event, and idle runs anything the activity posts
        // in response.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    @Test
    fun phoneDataIsKeptAndHandedToTheCallback() {
        launch()
        // The value holds a quote and a backslash, so it proves the text is escaped correctly on
        // its way into the javascript URL.
        page.saveData2Phone("user", "it's C:\\me")
        assertEquals("it's C:\\me", app.getSharedPreferences(GlobalVar.APP_NAME, Context.MODE_PRIVATE).getString("user", null))
        // getPhoneData returns the stored value and also loads a call to the named callback with
        // it.
        assertEquals("it's C:\\me", page.getPhoneData("user", "onData"))
        assertEquals("it's C:\\me", argumentOf("onData"))
        page.clearPhoneData()
        // With an empty callback name no new URL is loaded, so the last one still shows the call
        // made before clearing.
        assertEquals("", page.getPhoneData("user", ""))
        assertEquals("it's C:\\me", argumentOf("onData"))
    }

    @Test
    fun telLinksDialAndOtherLinksLoadInTheWebView() {
        launch()
        // A tel: link is handled by the app, which returns true and opens the dialer with the same
        // uri. Other links end up as the WebView's last loaded URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"))
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:10086"), listOf(dial.action, dial.dataString))
        client.shouldOverrideUrlLoading(webView, "https://portal.example:8443/jtysgz/h5/news")
        assertEquals("https://portal.example:8443/jtysgz/h5/news", lastUrl)
    }

    @Test
    fun loadErrorHidesThePageAndItsAlertEndsTheApp() {
        launch()
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", GlobalVar.HOME_PAGE)
        assertEquals(View.GONE, webView.visibility)
        // The message is built as onReceivedError:, then the description, then a space, a newline
        // and errorcode= followed by the code.
        assertEquals("onReceivedError:net::ERR_NAME_NOT_RESOLVED \n errorcode=-2", message(dialog))
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun alertAndConfirmAreNativeDialogs() {
        launch()
        val confirmed = mutableListOf<JsResult>()
        // Here the receiver only records results that get confirmed; a cancelled result shows
        // through wasCancelled instead.
        val alert = JsResult { confirmed += it }
        assertTrue(chrome.onJsAlert(webView, GlobalVar.HOME_PAGE, "saved", alert))
        assertEquals("saved", message(dialog))
        // The alert result is already cancelled when onJsAlert returns, without any button being
        // pressed.
        assertTrue(shadowOf(alert).wasCancelled())

        val yes = JsResult { confirmed += it }
        chrome.onJsConfirm(webView, GlobalVar.HOME_PAGE, "delete?", yes)
        assertEquals("delete?", message(dialog))
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        val no = JsResult { confirmed += it }
        chrome.onJsConfirm(webView, GlobalVar.HOME_PAGE, "delete?", no)
        // On a confirm, the positive button confirms the result and the neutral button cancels it.
        click(dialog, AlertDialog.BUTTON_NEUTRAL)
        assertEquals(listOf(yes), confirmed)
        assertTrue(shadowOf(no).wasCancelled())
    }

    @Test
    fun fileInputHandsTheChosenFileBack() {
        launch()
        val chosen = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val callback = ValueCallback<Array<Uri>?> { chosen += it?.toList() }
        chrome.onShowFileChooser(webView, callback, params)
        val file = Uri.parse("content://media/external/images/media/9")
        // The first choice returns OK with a uri, so the callback gets a one-item list. The second
        // is cancelled, so the callback gets null.
        assertEquals(MainActivity.REQUEST_SELECT_FILE, answer(activity, Activity.RESULT_OK, Intent().setData(file)).requestCode)
        chrome.onShowFileChooser(webView, callback, params)
        answer(activity, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(file), null), chosen)
    }

    @Test
    fun backGoesBackInThePageThenAsksTwiceToExit() {
        launch()
        // canGoBack is forced true; only the page that is showing decides whether back goes back.
        shadowOf(webView).setCanGoBack(true)
        client.shouldOverrideUrlLoading(webView, "https://portal.example:8443/jtysgz/h5/news")
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        webView.loadUrl(GlobalVar.HOME_PAGE)
        back()
        assertEquals("再按一次退出程序", toast)
        // Sleeping 3.1 s of real time outlasts the double-press window, so the next press only
        // shows the toast again.
        Thread.sleep(3100)
        back()
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
        // On the home page, back never navigates, even though canGoBack is true.
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun clientCertificateRequestAndSslErrorsAreCancelled() {
        launch()
        val answers = mutableListOf<String>()
        client.onReceivedClientCertRequest(webView, object : ClientCertRequest() {
            override fun getKeyTypes(): Array<String>? = null
            override fun getPrincipals(): Array<Principal>? = null
            override fun getHost() = "portal.example"
            override fun getPort() = 8443
            override fun proceed(privateKey: PrivateKey?, chain: Array<X509Certificate>?) { answers += "proceed" }
            override fun ignore() { answers += "ignore" }
            override fun cancel() { answers += "cancel" }
        })
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun proceed() { answers += "proceed" }
            override fun cancel() { answers += "cancel" }
        }, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, GlobalVar.HOME_PAGE))
        assertEquals(listOf("cancel", "cancel"), answers)
    }
}
