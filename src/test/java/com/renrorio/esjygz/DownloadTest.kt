/*
 * Checks downloads end to end: the page's download listener queues requests, a completion
 * broadcast opens the file, and a version check offers to queue an update apk. Queued requests are
 * read back from Robolectric's DownloadManager shadow as url, mime type and destination path. Ids
 * start at 0 in the order the requests are enqueued. SystemDownloads supplies the mime type of a
 * finished file from the request the app made.
 */
package com.renrorio.esjygz

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import com.renrorio.esjygz.utils.GlobalVar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** Plays the system's DownloadManager where Robolectric's has no answer: a finished file's mime type. */
@Implements(DownloadManager::class)
class SystemDownloads : ShadowDownloadManager() {
    @Implementation
    fun getMimeTypeForDownloadedFile(id: Long): String = shadowOf(getRequest(id)).mimeType.toString()
}

/**
 * Puts SystemDownloads in place of Robolectric's DownloadManager shadow for every test in this
 * class.
 */
@Config(shadows = [SystemDownloads::class])
class DownloadTest : AppTest() {
    private val manager get() = app.getSystemService(DownloadManager::class.java)
    /**
     * The destination path is the one given by setDestinationInExternalPublicDir, so it shows the
     * folder and the file name the app chose.
     */
    private fun queued(id: Long) = shadowOf(shadowOf(manager).getRequest(id)).let {
        listOf(it.uri.toString(), it.mimeType, it.destination.path)
    }
    private val downloadDir get() = Environment.getExternalStoragePublicDirectory(GlobalVar.DOWNLOAD_PATH)
    private val report = "https://portal.example:8443/files/get?id=7"
    private val apk = "https://portal.example:8443/app.apk"

    /** As on a device, the public Download folder lies in the external storage directory. */
    @Before
    fun storage() = ShadowEnvironment.setExternalStorageDirectory(downloadDir.parentFile!!.toPath())

    private fun pageDownloads(url: String, contentDisposition: String, mimeType: String) =
            shadowOf(webView).downloadListener.onDownloadStart(url, "ua", contentDisposition, mimeType, 10)

    @Test
    fun pageDownloadsAreQueuedUnderDownload() {
        launch()
        pageDownloads(report, "attachment; filename=\"report.pdf\"", "application/pdf")
        pageDownloads("https://portal.example:8443/files/photo.png", "", "image/png")
        // The file name comes from the Content-Disposition when there is one. With an empty
        // disposition it comes from the url's path, so the second request is saved as photo.png.
        assertEquals(listOf(report, "application/pdf", File(downloadDir, "report.pdf").path), queued(0))
        assertEquals(listOf("https://portal.example:8443/files/photo.png", "image/png", File(downloadDir, "photo.png").path), queued(1))

        // An empty url only raises a toast; the request count staying at 2 shows that nothing was
        // queued.
        pageDownloads("", "", "")
        assertEquals("DownloadUrl fail:", toast)
        assertEquals(2, shadowOf(manager).requestCount)
    }

    @Test
    fun finishedDownloadOpensInAViewerAndTheNotificationOpensTheList() {
        launch()
        pageDownloads(report, "attachment; filename=\"report.pdf\"", "application/pdf")
        // The file is written so the viewer has something to open. The request is then marked
        // successful, as the system would mark a finished download.
        val file = File(downloadDir, "report.pdf").apply { writeText("%PDF-1.4") }
        shadowOf(shadowOf(manager).getRequest(0)).status = DownloadManager.STATUS_SUCCESSFUL
        Robolectric.setupContentProvider(FilesProvider::class.java, "downloads")
        // Whatever content uri the shadow gives for download 0 is mapped to the file, so its
        // `_data` lookup finds the path.
        FilesProvider.files[manager.getUriForDownloadedFile(0)] = file.path

        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        idle()
        val viewer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // The viewer gets a FileProvider uri under the download root, which getFPUriToPath maps
        // back to the same file. It also gets the mime type from SystemDownloads and read
        // permission on the uri.
        assertEquals("content://com.renrorio.esjygz.fileprovider/download/report.pdf", viewer.data.toString())
        assertEquals("application/pdf", viewer.type)
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        shadowOf(app).clearNextStartedActivities()
        app.sendBroadcast(Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED))
        idle()
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun newerVersionAsksAndUpdateQueuesTheApk() {
        launch()
        assertEquals("1", page.curVer())
        // The page's calls come on the WebView's bridge thread.
        val bridge = page
        // join waits until newVer has returned on the other thread. idle then runs whatever it
        // posted to the main thread, which shows the dialog.
        Thread { bridge.newVer(apk, 2, "2.0", false) }.apply { start(); join() }
        idle()
        assertEquals("发现新版本，立即更新？", message(dialog))
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        // The apk is saved under a fixed prefix plus the version name, 2.0.
        assertEquals(listOf(apk, "application/vnd.android.package-archive", File(downloadDir, "ESJYGZ_2.0").path), queued(0))
    }

    @Test
    fun sameVersionAsksNothingAndLaterEndsTheAppOnACompulsoryUpdate() {
        launch()
        // A version code of 1 equals the installed version, so no dialog appears even though the
        // update is compulsory.
        page.newVer(apk, 1, "1.0", true)
        assertNull(dialog)

        launch()
        page.newVer(apk, 2, "2.0", true)
        // On a compulsory update, declining finishes the activity and queues nothing.
        click(dialog, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
        assertEquals(0, shadowOf(manager).requestCount)
    }
}
