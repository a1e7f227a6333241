/*
 * Checks how the app handles the permission request it makes at launch. answerStart feeds back one
 * result for each requested permission, in the order they were asked for. Depending on the
 * answers, the app shows a toast, offers app settings one denied permission at a time, or finishes
 * when a rationale should be shown.
 */
package com.renrorio.esjygz

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PermissionTest : AppTest() {
    /** The user's answer to the request made at start, one result for each permission asked. */
    private fun answerStart(vararg grantResults: Int) {
        // The last request the activity made is the one from launch. Its request code and
        // permission list are passed back unchanged.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults)
        idle()
    }

    @Test
    fun grantedIsToasted() {
        launch()
        answerStart(PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED)
        // The toast names READ_PHONE_STATE, the permission that got the only grant and the first
        // one in the request.
        assertEquals(READ_PHONE_STATE + "获取成功", toast)
    }

    @Test
    fun deniedForGoodOffersTheSettingsWhichAreCheckedAgainOnReturn() {
        grant(READ_PHONE_STATE, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)
        launch()
        // The last two permissions are denied with no rationale pending, so the app shows a
        // settings dialog for the first of them, the camera.
        answerStart(PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED)
        assertEquals("使用手机摄像头权限不可用", shadowOf(dialog).title)
        click(dialog, AlertDialog.BUTTON_POSITIVE)

        // CAMERA is granted before returning from settings, so the check on return finds only
        // location still missing.
        grant(CAMERA)
        val settings = answer(activity, Activity.RESULT_CANCELED, null)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertEquals(123, settings.requestCode)
        assertEquals("定位权限不可用", shadowOf(dialog).title)
        assertEquals("权限获取成功", toast)
    }

    @Test
    fun deniedWithRationaleEndsTheApp() {
        launch()
        // Once a rationale should be shown for a denied permission, the app finishes instead of
        // offering settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true)
        answerStart(PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED)
        assertTrue(activity.isFinishing)
    }
}
