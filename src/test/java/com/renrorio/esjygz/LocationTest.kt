/*
 * Checks that page.location() ends in a javascript poiresult call that carries a JSON result.
 * Because the result comes from a worker thread, poiresult() polls: each round feeds the GPS,
 * advances the main looper and then sleeps in real time. A granted GPS fix arrives with errorCode
 * 0 and its coordinates, and without permission the page gets an error code and text instead.
 */
package com.renrorio.esjygz

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class LocationTest : AppTest() {
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))

    /** Waits for AMap's worker to call the page's poiresult, feeding [fix] to the GPS meanwhile. */
    private fun poiresult(fix: Location?): JSONObject {
        // With 200 rounds of 50 ms real sleep, the wait lasts at least ten seconds before the test
        // fails.
        repeat(200) {
            // The fix is stamped with the current wall and elapsed times each round, so every fix
            // reads as current rather than aged.
            fix?.let { gps.simulateLocation(it.apply { time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() }) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (lastUrl?.startsWith("javascript:poiresult(") == true) return JSONObject(argumentOf("poiresult"))
            Thread.sleep(50)
        }
        throw AssertionError("poiresult was not called")
    }

    @Test
    fun gpsFixReachesThePage() {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        launch()
        page.location()
        // The coordinates are compared within 0.01 degrees, so small rounding by the location
        // layer still passes.
        val result = poiresult(Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.59; longitude = 114.30; accuracy = 5f })
        assertEquals(0, result.getInt("errorCode"))
        assertEquals(30.59, result.getDouble("latitude"), 0.01)
        assertEquals(114.30, result.getDouble("longitude"), 0.01)
    }

    @Test
    fun withoutPermissionTheErrorReachesThePage() {
        launch()
        page.location()
        // With no permission granted, no fix is fed; the result must come from the error path
        // alone.
        val result = poiresult(null)
        assertEquals(12, result.getInt("errorCode"))
        assertTrue(result.getString("errorInfo").isNotEmpty())
    }
}
