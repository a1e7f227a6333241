/*
 * Reacts to DownloadManager broadcasts. On a completed download, it looks up that download's
 * status by id and, if it succeeded, opens the file in a viewer app. On a notification click, it
 * opens the system downloads list. checkDownloadStatus reads the status from a cursor and passes
 * successful ids to openDownloadFile. That method resolves the MIME type and content URI and turns
 * the URI into a file path through FileUtils. From API 24 it wraps the path in a FileProvider URI.
 */
package com.renrorio.esjygz.receiver

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.util.Log

import com.renrorio.esjygz.R
import com.renrorio.esjygz.utils.FileUtils

import java.io.File

/**
 * @Description 下载成功后，系统会发送广播，
 *              我们在这里接收下载完成的消息，并执行相应操作
 */
class DownloadReceiver : BroadcastReceiver() {
    internal lateinit var context: Context
    internal lateinit var mManager: DownloadManager
    val TAG = "DownloadReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        Log.i(TAG, "Download receive " + intent.action)
        // Only these two actions are handled; any other action is just logged.
        if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
            //下载完成广播
            val downloadId = intent
                .getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // downloadId is -1 when the extra is absent, and that value is still queried.
            Log.i(TAG, "Download complete with id=$downloadId")
            checkDownloadStatus(context, downloadId)
        } else if (intent.action == DownloadManager.ACTION_NOTIFICATION_CLICKED) {
            //点击通知来显示下载
            val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
            // A receiver's context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    private fun checkDownloadStatus(context: Context, downloadId: Long) {
        //检查下载任务的下载状态
        mManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query()
        // Filtering by one id means only the first row is read.
        query.setFilterById(downloadId)
        val cursor = mManager.query(query)
        if (cursor.moveToFirst()) {
            val status = cursor.getInt(
                cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS)
            )
            // Other statuses, such as pending or paused, do nothing.
            when (status) {
                DownloadManager.STATUS_RUNNING -> Log
                    .d(
                        "DownloadManager",
                        "正在下载....."
                    )
                DownloadManager.STATUS_SUCCESSFUL -> {
                    openDownloadFile(context, downloadId)
                }
                DownloadManager.STATUS_FAILED -> {
                    Log.d("DownloadManager", "下载失败.....")
                }
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close()
    }

    private fun openDownloadFile(context: Context, downloadId: Long) {
        Log.i(TAG, "Will open file with id=$downloadId")
        val downloadManager = context
            .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        var contentType = downloadManager
            .getMimeTypeForDownloadedFile(downloadId)
        if (TextUtils.isEmpty(contentType)) {
            contentType = "*/*"
        }
        val contentUri = downloadManager
            .getUriForDownloadedFile(downloadId)
        // A null URI means no downloaded file can be resolved, so only an error is logged.
        if (contentUri != null) {
            val openFileIntent = Intent(Intent.ACTION_VIEW)
            val realPath = FileUtils.getRealFilePath(context, contentUri)
            // getRealFilePath must return a non-null path, or the !! throws.
            val file = File(realPath!!)
            Log
                .i(
                    TAG, "Will open file with path=$realPath" + " ， MimeType：" + contentType
                )
            // From API 24 the file is shared through the FileProvider authority in
            // R.string.provider_name, with a read grant for the receiving app. Older versions pass
            // the DownloadManager URI directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val data = FileProvider
                    .getUriForFile(
                        context, context.resources
                        .getString(R.string.provider_name), file
                    )
                openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                openFileIntent.setDataAndType(data, contentType)
                Log.i(TAG, "Operate version >= 24")
            } else {
                openFileIntent.setDataAndType(contentUri, contentType)
                Log.i(TAG, "Operate version < 24")
            }
            // The flag is needed here too because the context comes from the receiver.
            openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(openFileIntent)
        } else {
            Log.e("DownloadManager", "download error")
        }
    }


}
