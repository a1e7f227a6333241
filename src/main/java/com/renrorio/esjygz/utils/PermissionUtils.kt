/*
 * Checks and requests Android runtime permissions for one activity, and sends the user to the app
 * settings screen when a permission stays denied. permissions and pnames are parallel arrays:
 * index i names the same permission in both, so the two must stay aligned. initPermission requests
 * the whole list as soon as it finds one missing entry. onResult re-checks every entry and shows a
 * settings dialog for each one still denied.
 */
package com.renrorio.esjygz.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

class PermissionUtils (internal var activity: Activity){
    private var dialog: AlertDialog? = null
    internal var permissions = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION)
    internal var pnames = arrayOf("访问电话状态权限", "通过手机或耳机的麦克录制声音权限", "SD卡写入权限", "使用手机摄像头权限", "定位权限")

    fun hasPermission(permission: String): Boolean {
        val res = ContextCompat.checkSelfPermission(activity, permission)
        if (res == PackageManager.PERMISSION_GRANTED) {
            return true
        } else {
            return false
        }
    }

    fun requestPermission(permission: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 permissions are granted at install, so nothing is requested; 99 is the
            // request code the activity gets back in its result callback.
            ActivityCompat.requestPermissions(activity, arrayOf(permission), 99)
        }
    }

    fun checkAndGetPermission(permission: String) {
        if (!hasPermission(permission)) {
            requestPermission(permission)
        }
    }

    fun initPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (i in permissions.indices) {
                // At the first missing permission the loop requests all five and returns, using
                // that index as request code, e.g. a missing RECORD_AUDIO gives code 1.
                if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    startRequestPermission(i)
                    return
                }
            }
        }
    }

    private fun startRequestPermission(i: Int) {
        // Granted entries are passed too, and the system only prompts for the ones not yet
        // granted.
        ActivityCompat.requestPermissions(activity, permissions, i)
    }

    fun showDialogTipUserGoToAppSetting(i: Int) {
        AlertDialog.Builder(activity)
                .setTitle(pnames[i] + "不可用")
                .setMessage("请在-应用设置-权限-中，允许" + pnames[i])
                .setPositiveButton("立即开启", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        goToAppSetting()
                    }
                })
                .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                    }
                })
                .setCancelable(false)
                .show()
    }


    private fun goToAppSetting() {
        val intent = Intent()
        intent.action = ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", activity.packageName, null)
        intent.data = uri
        // Request code 123 lets the activity recognise its return from the settings screen in
        // onActivityResult.
        activity.startActivityForResult(intent, 123)
    }


    fun onResult() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (i in permissions.indices) {
                if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    // Each denied permission opens its own non-cancelable dialog, so three denials
                    // stack three dialogs.
                    showDialogTipUserGoToAppSetting(i)
                } else {
                    if (dialog != null && dialog!!.isShowing) {
                        dialog!!.dismiss()
                    }
                    // The toast appears once per granted permission, so with all five granted the
                    // user sees five toasts.
                    ToastUtils.showToast(activity, "权限获取成功")
                }
            }
        }
    }
}
