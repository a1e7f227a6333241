/*
 * Gives the screen tests one base. launch() builds the launcher activity, and the properties then
 * read its WebView, the `android` bridge, the last loaded URL and the latest toast or dialog. Work
 * that the app posts to the main looper only shows after idle(); click and answer run it for the
 * caller. FilesProvider keeps one shared map from uri to path, which a test fills before the app
 * queries it. Logger adapters are removed after every test.
 */
package com.renrorio.esjygz

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.support.v4.content.FileProvider
import android.webkit.WebView
import com.orhanobut.logger.Logger
import com.renrorio.esjygz.activity.MainActivity
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app as the launcher does and plays the web page: it calls the `android` object and
 * reads the `javascript:` URLs that the app loads back. FilesProvider below is a test stand-in for
 * the system's content providers.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * This is set only by launch(). Reading activity before the first launch throws, and a second
     * launch replaces the controller with a fresh activity.
     */
    lateinit var controller: ActivityController<out MainActivity>
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById(R.id.wv_webview)
    /**
     * The object the app registered under the name `android`. Tests call its methods directly, as
     * the page's script would.
     */
    val page get() = shadowOf(webView).getJavascriptInterface("android") as MainActivity.JsObj
    val lastUrl: String? get() = shadowOf(webView).lastLoadedUrl
    val toast: String? get() = ShadowToast.getTextOfLatestToast()
    val dialog: AlertDialog? get() = ShadowAlertDialog.getLatestAlertDialog()

    fun launch(): MainActivity {
        // The launcher entry comes from the package manager, so the test starts whatever class the
        // manifest names. The cast requires that class to be MainActivity or a subclass of it.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherActivity = Class.forName(intent.component!!.className) as Class<out MainActivity>
        // setup() takes the activity through create, start and resume, so the WebView and its
        // clients exist when launch returns.
        controller = Robolectric.buildActivity(launcherActivity, intent).setup()
        return activity
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun click(dialog: AlertDialog?, which: Int) {
        dialog!!.getButton(which).performClick()
        idle()
    }

    /** The text that the last `javascript:` URL hands to the page's [function], read as a JS string. */
    fun argumentOf(function: String): String {
        val call = lastUrl!!
        assertTrue(call, call.startsWith("javascript:$function(") && call.endsWith(")"))
        // The text between the parentheses is read as a JSON string, so escapes are undone: a call
        // written as f("a\\b") gives a\b. A failed prefix check reports the whole URL.
        return JSONTokener(call.removePrefix("javascript:$function(").removeSuffix(")")).nextValue() as String
    }

    fun message(dialog: AlertDialog?): String = shadowOf(dialog).message.toString()

    /** The activity that [from] started for a result, answered as the user leaves it. */
    fun answer(from: Activity, resultCode: Int, data: Intent?): ShadowActivity.IntentForResult {
        // Takes the most recent start-for-result from the queue, so each call consumes one started
        // activity.
        val started = shadowOf(from).nextStartedActivityForResult
        // receiveResult matches the intent to its request code and delivers onActivityResult to
        // the activity.
        shadowOf(from).receiveResult(started.intent, resultCode, data)
        idle()
        return started
    }

    /** Each test is a new process: FileProvider keeps its roots in a static cache. */
    @Before
    fun freshFileProvider() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Logger keeps its adapters in static state, so they are removed after each test.
     */
    @After
    fun clearLogger() = Logger.clearLogAdapters()
}

/** Plays a system content provider (downloads, media): the file behind each uri is its `_data`. */
class FilesProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Selection and projection are ignored. A uri registered in files yields one row holding its
     * path, and any other uri yields an empty cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf("_data")).apply { files[uri]?.let { addRow(arrayOf(it)) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /**
         * This map is shared by every instance. A test registers the provider under an authority
         * and then puts the uri it expects to be queried here.
         */
        val files = mutableMapOf<Uri, String>()
    }
}
