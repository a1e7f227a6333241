/*
 * Tests startup of the main activity. On launch, the activity shows a splash, asks for five
 * permissions with request code 0 and loads the home page. The splash hides after
 * GlobalVar.WAIT_TIME. With no active network, the activity loads nothing and shows an alert whose
 * positive button finishes the activity. The connectivity getter reads the system service each
 * time, so shadow changes made after launch are seen.
 */
package com.renrorio.esjygz

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import com.renrorio.esjygz.utils.GlobalVar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

class StartTest : AppTest() {
    private val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Test
    fun launcherOpensThePortalBehindTheSplash() {
        launch()
        val splash = activity.findViewById<View>(R.id.iv_img)
        assertEquals(View.VISIBLE, splash.visibility)
        val request = shadowOf(activity).lastRequestedPermission
        // The startup request uses code 0 and lists five permissions at once.
        assertEquals(0, request.requestCode)
        assertEquals(5, request.requestedPermissions.size)
        assertEquals(GlobalVar.HOME_PAGE, lastUrl)
        assertTrue(page.isNetworkConnected())

        // Advancing the main looper by WAIT_TIME runs the delayed step that hides the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GlobalVar.WAIT_TIME))
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun withoutNetworkTheAlertEndsTheApp() {
        // A null active network means no connection at launch.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch()
        assertNull(lastUrl)
        assertEquals("请检查网络是否连接", message(dialog))
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun isNetworkConnectedFollowsTheSystem() {
        launch()
        // Disconnecting Wi-Fi after launch shows that isNetworkConnected reads the current state
        // rather than the state at startup.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        assertFalse(page.isNetworkConnected())
    }
}
