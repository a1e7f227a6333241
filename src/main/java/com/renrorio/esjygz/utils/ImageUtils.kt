/*
 * Converts bitmaps to and from Base64 strings, scales and rotates them, loads them from a URL or a
 * content Uri, and reads the EXIF rotation of a photo file. readPictureDegree and
 * rotateBitmapByDegree can be chained: the degree read from a path is fed to the rotation, which
 * falls back to the original bitmap when memory runs out. The Base64, URL and EXIF helpers catch
 * their I/O failures and return null or 0, while convertIconToString and getPathFromUri let
 * exceptions reach the caller.
 */
package com.renrorio.esjygz.utils

import android.content.Context
import android.content.CursorLoader
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object ImageUtils {

    /**
     *  * 按指定宽高缩放图片
     * * @param bitmap 图片信息
     * * @param width 新图片宽度
     * * @param height 新图片高度
     * * @return 缩放后的图片
     */
    fun CutPicture(bitmap: Bitmap?, width: Int, height: Int): Bitmap? {
        if (bitmap == null) {
            return null
        }
        // Each factor is target size over source size, so a 200x100 bitmap cut to 100x100 gets 0.5
        // horizontally and 1.0 vertically; the picture is stretched to fit, not cropped.
        val scaleWidth = width / bitmap.getWidth().toFloat()
        val scaleHeight = height / bitmap.getHeight().toFloat()
        val m = Matrix()
        m.postScale(scaleWidth, scaleHeight)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true)
    }

    fun bitmapToString(bitmap: Bitmap): String? {
        // 将Bitmap转换成字符串
        var string: String? = null
        try {
            val bStream = ByteArrayOutputStream()
            // Even at quality 100 JPEG is lossy and drops any alpha channel, so transparent areas
            // come back opaque.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bStream)
            val bytes = bStream.toByteArray()
            bStream.flush()
            bStream.close()
            // Base64.DEFAULT wraps lines every 76 characters, so the returned string contains line
            // breaks.
            string = Base64.encodeToString(bytes, Base64.DEFAULT)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return string
    }

    fun bitmapCompressToString(bitmap: Bitmap, quality: Int): String? {
        // 将Bitmap转换成字符串
        var string: String? = null
        try {
            val bStream = ByteArrayOutputStream()
            // quality goes straight to compress, which expects a value from 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bStream)
            val bytes = bStream.toByteArray()
            bStream.flush()
            bStream.close()
            string = Base64.encodeToString(bytes, Base64.DEFAULT)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return string
    }

    // 转化图标
    fun convertIconToString(bitmap: Bitmap): String {

        val baos = ByteArrayOutputStream()// outputstream
        // PNG is lossless and keeps transparency, and compress ignores the quality value for this
        // format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val appicon = baos.toByteArray()// 转为byte数组
        return Base64.encodeToString(appicon, Base64.DEFAULT)

    }

    // 转化图标
    fun convertStringToIcon(st: String): Bitmap? {
        try {
            // Base64.decode throws IllegalArgumentException on malformed text, which the catch
            // turns into null, and decodeByteArray also returns null when the bytes are not an
            // image.
            val bitmapArray = Base64.decode(st, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.size)
        } catch (e: Exception) {
            return null
        }

    }

    /**
     *  * 通过网络获取Bitmap
     * * @param imageUrl Bitmap URL
     * * @return 获取的网络图片
     */
    fun getBitmapByUrl(imageUrl: String): Bitmap? {
        var bitMap: Bitmap? = null
        try {

            val url = URL(imageUrl)
            val con = url.openConnection() as HttpURLConnection
            con.setDoInput(true)
            con.connect()
            val `is` = con.getInputStream()
            // decodeStream returns null for a body that is not an image, and that case, an
            // IOException or an OutOfMemoryError all give a null result; the request is
            // synchronous, so Android rejects it on the main thread.
            bitMap = BitmapFactory.decodeStream(`is`)
            `is`.close()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bitMap
    }

    /**
     *  * 通过Uri获取文件路径
     * * @param mContext context
     * * @param contentUri uri
     * * @return 文件路径
     */
    fun getPathFromUri(mContext: Context, contentUri: Uri): String {
        val data = arrayOf(MediaStore.Images.Media.DATA)
        val cursorLoader = CursorLoader(mContext, contentUri, data, null, null, null)
        // Calling loadInBackground directly runs the MediaStore query on the current thread.
        val cursor = cursorLoader.loadInBackground()
        val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        // The path is read from the first row, so the Uri must resolve to at least one MediaStore
        // row with a DATA value.
        cursor.moveToFirst()
        val url = cursor.getString(column_index)
        cursor.close()
        return url
    }

    /**
     *  * 读取照片旋转角度
     * * @param path 照片路径
     * * @return 角度
     */
    fun readPictureDegree(path: String): Int {
        var degree = 0
        try {
            val exifInterface = ExifInterface(path)
            // A missing tag counts as ORIENTATION_NORMAL, and every value besides the three plain
            // rotations, the flip variants included, leaves degree at 0.
            val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> degree = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> degree = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> degree = 270
            }
        } catch (e: IOException) {
            // An unreadable path is logged and reported as 0 degrees, so callers then skip the
            // rotation.
            e.printStackTrace()
        }

        return degree
    }


    /**
     *  * 旋转照片
     * * @param bm 所要转换的bitmap
     * * @param degree 旋转角度
     * * @return 旋转后的bitmap
     */
    fun rotateBitmapByDegree(bm: Bitmap, degree: Int): Bitmap {
        var returnBm: Bitmap? = null

        // 根据旋转角度，生成旋转矩阵
        val matrix = Matrix()
        // For 90 or 270 the new bitmap swaps its sides, e.g. 400x300 becomes 300x400.
        matrix.postRotate(degree.toFloat())
        try {
            // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
            returnBm = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, true)
        } catch (e: OutOfMemoryError) {
        }

        // When createBitmap ran out of memory, the original bitmap is returned unrotated.
        if (returnBm == null) {
            returnBm = bm
        }
        // The input is recycled only when a different bitmap replaced it, so after a real rotation
        // the caller must not touch bm again.
        if (bm != returnBm) {
            bm.recycle()
        }
        return returnBm
    }
}
