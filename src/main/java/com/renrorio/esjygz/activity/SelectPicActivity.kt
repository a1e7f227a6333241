/*
 * Shows a dialog-style chooser that starts the camera, the video recorder or a content picker,
 * then hands the chosen media back to its caller. onClick stores the capture target in fileUri
 * before launching. onSaveInstanceState and onCreate carry fileUri across recreation.
 * onActivityResult copies fileUri, or the picker's returned data, into this activity's launching
 * intent. That intent is returned through setResult with the request code as the result code, so
 * callers tell 1 (photo), 2 (video) and 3 (picker) apart by resultCode.
 */
package com.renrorio.esjygz.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.Toast
import com.renrorio.esjygz.R
import com.renrorio.esjygz.utils.FileUtils
import com.renrorio.esjygz.utils.ToastUtils
import java.util.ArrayList

/**
 * 选择照片
 */
@SuppressLint("NewApi")
class SelectPicActivity : Activity(), View.OnClickListener {

    internal lateinit var context: Context
    /**
     * Holds the intent that started this activity; results are added to it, so any extras the
     * caller sent come back with the result.
     */
    internal lateinit var intent: Intent
    private var btn_take_photo: Button? = null
    private var btn_take_video: Button? = null
    private var btn_pick_photo: Button? = null
    private var btn_cancel: Button? = null
    private var localTempImgFileName: String? = null
    /**
     * Output location shared by the capture launch, state saving and result handling; it is read
     * back only for request codes 1 and 2.
     */
    private var fileUri: Uri? = null
    private var m_toast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.picture_dialog)
        context = this
        intent = this.getIntent()
        // 相机运行时本页可能被系统回收，重建时取回输出文件
        fileUri = savedInstanceState?.getParcelable("fileUri")
        //控件
        btn_take_photo = this.findViewById<Button>(R.id.btn_take_photo)
        btn_pick_photo = this.findViewById<Button>(R.id.btn_pick_photo)
        btn_cancel = this.findViewById<Button>(R.id.btn_cancel)
        btn_take_video = this.findViewById<Button>(R.id.btn_take_video)
        //事件
        btn_cancel!!.setOnClickListener(this)
        btn_pick_photo!!.setOnClickListener(this)
        btn_take_photo!!.setOnClickListener(this)
        btn_take_video!!.setOnClickListener(this)
    }

    /**
     * Any touch that reaches the activity because no button consumed it closes the chooser without
     * setting a result.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        this.finish()
        return true
    }

    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK set no result and leave the chooser open, so a cancelled
        // camera returns the user to the buttons.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> if (fileUri != null) {
                    intent.data = fileUri
                }
                3//相册
                -> if (data != null) {
                    // Extras are merged first, then the picked Uri replaces intent.data; if the
                    // picker returns only extras, data keeps whatever the launching intent held.
                    if (data.extras != null) {
                        intent.putExtras(data.extras!!)
                    }
                    if (data.data != null) {
                        intent.data = data.data
                    }
                }
                2 -> if (fileUri != null) {
                    intent.data = fileUri
                }
            }
            // For example, a picked image comes back with resultCode 3, not RESULT_OK, and with
            // its Uri in data.
            setResult(requestCode, intent)
            this.finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("fileUri", fileUri)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_cancel -> this.finish()
            R.id.btn_pick_photo -> try {//系统文件管理器
                // This local intent shadows the field, so launching the picker leaves the returned
                // intent untouched. The MIME extra narrows the wildcard type to images, and if no
                // picker app exists the click does nothing.
                val intent = Intent()
                intent.type = "*/*"
                val list = ArrayList<String>()
                list.add("image/*")
                intent.putExtra(Intent.EXTRA_MIME_TYPES, list.toTypedArray())
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)//单选文件
                intent.action = Intent.ACTION_GET_CONTENT
                this.startActivityForResult(intent, 3)
            } catch (e: ActivityNotFoundException) {
            }

            R.id.btn_take_photo -> {
                //相机
                //判断是否挂载了SD卡
                val storageState = Environment.getExternalStorageState()
                if (storageState == Environment.MEDIA_MOUNTED) {
                    try {
                        // Millisecond time names the file, so 12345 gives 12345.jpg. fileUri must
                        // be set before launching because onActivityResult reads it for code 1.
                        val fileName = System.currentTimeMillis().toString() + ".jpg"
                        fileUri = FileUtils.createFile(this@SelectPicActivity, fileName)
                        val camera_intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                        this.startActivityForResult(camera_intent, 1)
                    } catch (e: ActivityNotFoundException) {
                        //没有可用的图片储存工具
                        ToastUtils.showToast(context, resources.getString(R.string.no_save_path))
                    }

                } else {
                    //没有找到存储位置
                    ToastUtils.showToast(context, resources.getString(R.string.no_sd_card))
                }
            }

            R.id.btn_take_video -> try {
                // Names the file the same time-based way with .mp4, and reuses fileUri, which is
                // returned for code 2.
                val fileName = System.currentTimeMillis().toString() + ".mp4"
                fileUri = FileUtils.createFile(this@SelectPicActivity, fileName)
                // create a file to save the video
                val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10)
                //限制拍摄的视频时长,10s
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
                //MediaStore.EXTRA_VIDEO_QUALITY(0或1),0为低质量;1为高质量
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                this.startActivityForResult(intent, 2)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }

        }
    }

}
