/*
 * Plays the photo flow from the page's takePhoto() to the data it receives. The flow goes from
 * MainActivity to the SelectPicActivity picker, then to a camera or gallery app, then back through
 * both results. choose() launches the app and presses a picker button, captured() plays the camera
 * writing to EXTRA_OUTPUT, and pickerCloses() hands the picker's result back to MainActivity. The
 * page's javascript URL is then decoded back into a picture or bytes and compared.
 */
package com.renrorio.esjygz

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import com.renrorio.esjygz.activity.MainActivity
import com.renrorio.esjygz.activity.SelectPicActivity
import com.renrorio.esjygz.utils.GlobalVar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.OutputStream

class PhotoTest : AppTest() {
    /**
     * This is the intent MainActivity started. Reusing it when delivering the picker's result
     * keeps the request code that MainActivity matches.
     */
    private lateinit var chooser: Intent
    private lateinit var pickerController: ActivityController<SelectPicActivity>

    /** The page calls takePhoto(); the user presses [button] in the picker that opens. */
    private fun choose(button: Int): SelectPicActivity {
        // Storage is reported as mounted, because the picker refuses to take photos without it
        // (see the last test).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        launch()
        page.takePhoto()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SelectPicActivity::class.java.name, started.intent.component!!.className)
        assertEquals(MainActivity.REQUEST_CODES_TAKE_PHOTO, started.requestCode)
        chooser = started.intent
        // The picker gets its own copy of the intent, as across processes on a device.
        pickerController = Robolectric.buildActivity(SelectPicActivity::class.java, Intent(chooser)).setup()
        val picker = pickerController.get()
        picker.findViewById<View>(button).performClick()
        return picker
    }

    /** The picker closes and hands its result to MainActivity. */
    private fun pickerCloses(picker: SelectPicActivity) {
        assertTrue(picker.isFinishing)
        // The picker's own result code and intent are what MainActivity receives.
        shadowOf(activity).receiveResult(chooser, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /** A camera answers: it writes its file to EXTRA_OUTPUT, as camera apps do, and returns OK. */
    private fun captured(picker: SelectPicActivity, action: String, write: (OutputStream) -> Unit) {
        val camera = shadowOf(picker).nextStartedActivityForResult.intent
        assertEquals(action, camera.action)
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera writes through the content resolver, which accepts both the file uri and the
        // FileProvider uri that createFile may give.
        app.contentResolver.openOutputStream(output)!!.use(write)
        // The camera's result carries no data. The picker has to find the photo at the output uri
        // it chose itself.
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null)
        pickerCloses(picker)
    }

    /**
     * A 40×30 red JPEG at quality 90, small enough that compressImage2Bitmap keeps a sample size
     * of 1.
     */
    private fun redPicture(out: OutputStream) =
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                    .compress(Bitmap.CompressFormat.JPEG, 90, out)

    private fun pagePicture(): Bitmap {
        val prefix = "javascript:displayImgBase64('data:image/jpeg;base64,"
        assertTrue(lastUrl!!.startsWith(prefix))
        // The data URL sits inside single quotes in the call, so both the prefix and the closing
        // quote and parenthesis are stripped before decoding.
        val bytes = Base64.decode(lastUrl!!.removePrefix(prefix).removeSuffix("')"), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    @Test
    fun photoReachesThePage() {
        captured(choose(R.id.btn_take_photo), MediaStore.ACTION_IMAGE_CAPTURE, ::redPicture)
        val picture = pagePicture()
        assertEquals(listOf(40, 30), listOf(picture.width, picture.height))
        // The pixel test allows for JPEG loss: red above 200 and green below 60 still count as
        // red.
        assertTrue(Color.red(picture.getPixel(20, 15)) > 200 && Color.green(picture.getPixel(20, 15)) < 60)
    }

    @Test
    fun photoIsKeptWhenThePickerIsRecreatedWhileTheCameraRuns() {
        choose(R.id.btn_take_photo)
        // The camera's answer reaches a recreated picker, and the photo still arrives, so the
        // output uri survives recreation.
        captured(pickerController.recreate().get(), MediaStore.ACTION_IMAGE_CAPTURE, ::redPicture)
        assertEquals(40, pagePicture().width)
    }

    @Test
    fun videoReachesThePage() {
        captured(choose(R.id.btn_take_video), MediaStore.ACTION_VIDEO_CAPTURE) { it.write("mp4 bytes".toByteArray()) }
        val base64 = Base64.encodeToString("mp4 bytes".toByteArray(), Base64.NO_WRAP)
        // Video bytes reach the page unchanged as one-line base64 in a setVideo call.
        assertEquals("javascript:setVideo('data:video/mp4;base64,$base64')", lastUrl)
    }

    @Test
    fun galleryPictureReachesThePage() {
        val picker = choose(R.id.btn_pick_photo)
        val gallery = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        assertEquals(listOf("image/*"), gallery.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList())
        val file = File(app.filesDir, "picked.jpg").apply { outputStream().use(::redPicture) }
        val picked = Uri.parse("content://media/external/images/media/7")
        // The media authority resolves the picked uri to the file's path through `_data`, which
        // getRealFilePath reads.
        Robolectric.setupContentProvider(FilesProvider::class.java, "media")
        FilesProvider.files[picked] = file.path
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picked))
        pickerCloses(picker)
        assertEquals(40, pagePicture().width)
    }

    @Test
    fun cancelReachesNothing() {
        pickerCloses(choose(R.id.btn_cancel))
        // After a cancel the last URL is still the home page, so nothing was sent to the page.
        assertEquals(GlobalVar.HOME_PAGE, lastUrl)
    }

    @Test
    fun withoutExternalStorageThePhotoIsRefused() {
        val picker = choose(R.id.btn_pick_photo)
        // Storage is unmounted after the picker has opened, so only the take-photo press is
        // refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        picker.findViewById<View>(R.id.btn_take_photo).performClick()
        assertEquals(app.getString(R.string.no_sd_card), toast)
    }
}
