/*
 * Tests SMS sending from the page. PhoneSmsService stands in for SmsManager: it refuses to send
 * without SEND_SMS and records every part's sent intent in a shared list. Each test clears that
 * list and registers an isms binder first. It then fires a part's saved sent intent as an ordered
 * broadcast with a chosen result code, which drives the app's sendSmsCallback and its toast or
 * dialog. Tickets from sendSms tie each part's report back to the call that sent it.
 */
package com.renrorio.esjygz

import android.Manifest.permission.SEND_SMS
import android.app.Activity
import android.app.PendingIntent
import android.content.pm.PackageManager
import android.os.Binder
import android.telephony.SmsManager
import com.android.internal.telephony.ISms
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSmsManager

/**
 * Plays the phone's SMS service for every test (robolectric.properties): sending needs SEND_SMS,
 * and each part's sent intent is kept. SmsManager's default instance lives as long as the sandbox.
 */
@Implements(SmsManager::class)
class PhoneSmsService : ShadowSmsManager() {
    /**
     * Without SEND_SMS this throws SecurityException, which exercises the app's permission path.
     * Otherwise the shadow records the call, and its last parameters are appended to sent, giving
     * one entry per part in send order.
     */
    @Implementation
    override fun sendTextMessage(destinationAddress: String, scAddress: String?, text: String,
                                 sentIntent: PendingIntent, deliveryIntent: PendingIntent?) {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Sending SMS message: uid does not have $SEND_SMS")
        }
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent)
        sent += lastSentTextMessageParams
    }

    companion object {
        /**
         * This is shared by the whole sandbox, so phone() clears it before each test.
         */
        val sent = mutableListOf<TextSmsParams>()
    }
}

class SmsTest : AppTest() {
    @Before
    fun phone() {
        PhoneSmsService.sent.clear()
        // Gives SmsManager an isms service that reports subscription 1 as preferred.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() {
            override fun getPreferredSmsSubscription() = 1
            override fun asBinder() = Binder()
        })
    }

    /** The system's sent broadcast for one part, with the radio's result. */
    private fun sentResult(part: Int, resultCode: Int): JSONObject {
        // The PendingIntent's saved intent is the broadcast the app asked to receive when this
        // part is sent.
        val intent = shadowOf(PhoneSmsService.sent[part].sentIntent).savedIntent
        // Because the broadcast is ordered, the receiver sees resultCode as its result code.
        app.sendOrderedBroadcast(intent, null, null, null, resultCode, null, null)
        // Runs the receiver on the main looper before the callback argument is read.
        idle()
        return JSONObject(argumentOf("sendSmsCallback"))
    }

    @Test
    fun eachPartIsSentAndReportsItsOwnResult() {
        grant(SEND_SMS)
        launch()
        // These are 100 non-Latin characters sent as UCS-2. That is over the 70-character limit
        // for a single message, so the text is divided into two parts.
        val text = "短信".repeat(50)
        val first = JSONObject(page.sendSms("10086", text))
        assertTrue(first.getBoolean("status"))
        assertEquals(2, first.getInt("size"))
        assertEquals(listOf("10086", "10086"), PhoneSmsService.sent.map { it.destinationAddress })
        assertEquals(text, PhoneSmsService.sent.joinToString("") { it.text })
        val second = JSONObject(page.sendSms("10010", "hi\\n"))
        // Each sendSms call takes the next ticket.
        assertEquals(first.getLong("ticket") + 1, second.getLong("ticket"))

        // Part 2 is the second message's only part, because the first message used parts 0 and 1.
        val ok = sentResult(2, Activity.RESULT_OK)
        assertEquals("号码10010：,短消息\"hi\\n\"发送成功", toast)
        assertTrue(ok.getBoolean("success"))
        assertEquals(second.getLong("ticket"), ok.getLong("ticket"))
        assertEquals(listOf(0, 1, "hi\\n", "10010"), listOf(ok["index"], ok["size"], ok["msg"], ok["phoneNo"]))

        // Part 1 is the second half of the first message. Reporting it after the later message
        // shows that each result keeps its own ticket, index and size.
        val failed = sentResult(1, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        assertTrue(message(dialog).endsWith("发送失败"))
        assertFalse(failed.getBoolean("success"))
        assertEquals(first.getLong("ticket"), failed.getLong("ticket"))
        assertEquals(listOf(1, 2), listOf(failed["index"], failed["size"]))
    }

    @Test
    fun withoutPermissionTheStatusSaysSoAndTheAnswerEndsNothing() {
        // SEND_SMS is not granted here.
        launch()
        val result = JSONObject(page.sendSms("10086", "hi"))
        assertFalse(result.getBoolean("status"))
        assertEquals("没有获得短信权限", result.getString("errorMsg"))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(SEND_SMS), request.requestedPermissions.toList())
        // Denying the request must leave the activity running.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(activity.isFinishing)
    }
}
