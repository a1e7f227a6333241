/*
 * Maps the uris the app handles to file paths and turns those files into data for the page.
 * createFile gives a camera a target in the app's external files folder, and getFPUriToPath turns
 * such FileProvider uris, and ones under the public download folder, back into a path. A picked
 * file goes through getImageAbsolutePath, which unwraps document uris into media or download
 * content uris and then leaves the `_data` lookup to getRealFilePath. The path then feeds
 * compressImage2Bitmap for pictures, or encodeFile2Base64Str for raw bytes.
 */
package com.renrorio.esjygz.utils

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.util.Base64
import com.renrorio.esjygz.R
import java.io.File

object FileUtils {
    /** 压缩后图片的最长边 */
    private const val MAX_SIDE = 1280

    /**
     * 在外部存储的应用目录下新建文件，供相机写入；N及以上返回FileProvider的uri
     */
    fun createFile(context: Context, fileName: String): Uri? {
        val file = File(context.getExternalFilesDir(null), fileName)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(context, context.getString(R.string.provider_name), file)
        } else {
            Uri.fromFile(file)
        }
    }

    /**
     * 本应用FileProvider的uri对应的文件路径，根目录与xml/file_paths一致
     */
    fun getFPUriToPath(context: Context, uri: Uri): String? {
        val segments = uri.pathSegments
        if (uri.authority != context.getString(R.string.provider_name) || segments.isEmpty()) return null
        val root = when (segments[0]) {
            "files" -> context.getExternalFilesDir(null)
            "download" -> Environment.getExternalStoragePublicDirectory(GlobalVar.DOWNLOAD_PATH)
            else -> return null
        }
        // Example: a uri whose path is /download/report.pdf has segments [download, report.pdf],
        // so the result is report.pdf inside the public GlobalVar.DOWNLOAD_PATH folder.
        return File(root, segments.drop(1).joinToString("/")).path
    }

    /**
     * 选取的文件uri对应的路径：文件uri、文档uri或带_data列的内容uri
     */
    fun getImageAbsolutePath(context: Context, uri: Uri): String? {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val id = DocumentsContract.getDocumentId(uri)
            // A media document id such as image:7 splits into [image, 7]: the first part picks the
            // MediaStore table and the second becomes the row id. A downloads id is parsed whole
            // as the number.
            val split = id.split(":")
            return when (uri.authority) {
                "com.android.externalstorage.documents" ->
                    Environment.getExternalStorageDirectory().path + "/" + split[1]
                "com.android.providers.downloads.documents" ->
                    getRealFilePath(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id.toLong()))
                "com.android.providers.media.documents" -> {
                    val contentUri = when (split[0]) {
                        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> return null
                    }
                    getRealFilePath(context, ContentUris.withAppendedId(contentUri, split[1].toLong()))
                }
                else -> null
            }
        }
        return getRealFilePath(context, uri)
    }

    /**
     * 文件uri或内容uri（_data列）对应的路径
     */
    fun getRealFilePath(context: Context, uri: Uri): String? {
        return when (uri.scheme) {
            // A uri with no scheme is taken as a bare path.
            null, ContentResolver.SCHEME_FILE -> uri.path
            ContentResolver.SCHEME_CONTENT -> try {
                ImageUtils.getPathFromUri(context, uri)
            } catch (e: Exception) {
                null
            }
            else -> null
        }
    }

    /**
     * 读入图片，按比例缩小到最长边不超过MAX_SIDE，并按拍摄方向旋转
     */
    fun compressImage2Bitmap(path: String): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        var sampleSize = 1
        // The sample size doubles until the longest side fits, so it stays a power of two. For a
        // 4000×3000 photo the loop tries 4000, then 2000, then 1000, and the picture decodes with
        // a sample size of 4 at about 1000×750.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        val bitmap = BitmapFactory.decodeFile(path, options)
        return ImageUtils.rotateBitmapByDegree(bitmap, ImageUtils.readPictureDegree(path))
    }

    fun encodeFile2Base64Str(path: String): String? {
        val file = File(path)
        if (!file.exists()) return null
        // NO_WRAP keeps the output on one line with no line breaks. The whole file is read into
        // memory first.
        return Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
    }
}
