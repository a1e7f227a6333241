/*
 * Wraps an AMapLocationClient that makes one-shot location requests and reports each outcome to a
 * LocalcationResultCallback as JSON text. Construction creates the client and registers the
 * listener. startLocation applies the stored option and begins a fix, and the listener stops the
 * client before reporting either the full address fields or only the error code and info.
 * destroyLocation releases the client and clears both fields, so it has to be the last call made
 * on an instance.
 */
package com.renrorio.esjygz.utils

import android.content.Context
import android.util.Log

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.renrorio.esjygz.interfaces.LocalcationResultCallback

import org.json.JSONObject

/**
 * Runs a single AMap location fix and hands the result to resultCallback as an indented JSON
 * string, on success and on failure alike.
 */
class LocationManager(internal var context: Context, internal var resultCallback: LocalcationResultCallback) {
    private var locationClient: AMapLocationClient? = null
    private var locationOption: AMapLocationClientOption? = null
    /**
     * errorCode 0 marks success; a null location takes the failure branch, where org.json drops
     * keys whose value is null, so the callback then receives an empty object.
     */
    internal var locationListener: AMapLocationListener = AMapLocationListener { location: AMapLocation? ->
        if (null != location && location.errorCode == 0) {

            val jsonLocation = JSONObject()
            // Kotlin string concatenation turns a null part into the text null, e.g. province P,
            // city C, no district and street S gives "P C null S".
            val addressName = (location.province + " " + location.city + " " + location.district + " " + location.street)
            jsonLocation.put("errorCode", location.errorCode)
            jsonLocation.put("errorInfo", location.errorInfo)
            jsonLocation.put("locationType", location.locationType)
            jsonLocation.put("addressName", addressName)
            jsonLocation.put("province", location.province)
            jsonLocation.put("city", location.city)
            jsonLocation.put("district", location.district)
            jsonLocation.put("street", location.street)
            jsonLocation.put("cityCode", location.cityCode)
            jsonLocation.put("address", location.address)
            jsonLocation.put("bearing", location.bearing)
            jsonLocation.put("latitude", location.latitude)
            jsonLocation.put("longitude", location.longitude)
            jsonLocation.put("altitude", location.altitude)
            // toString(4) indents nested content by four spaces, so the callback receives
            // multi-line text.
            val result = jsonLocation.toString(4)
            // Stopping before the callback means a callback that calls startLocation again is not
            // cancelled by this stop.
            stopLocation()
            resultCallback.result(result)
            Log.e("com.renrorio.esgw", "定位成功\r\n$result")

        } else {
            Log.e("com.renrorio.esgw", "定位失败，原因" + location?.errorCode + "->" + location?.errorInfo)
            stopLocation()

            val result = JSONObject()
            result.put("errorCode", location?.errorCode)
            result.put("errorInfo", location?.errorInfo)
            val resultMsg = result.toString(4)
            resultCallback.result(resultMsg)
        }
    }


    init {
        initLocation()
    }


    /**
     * Builds a new option on every read; initLocation keeps it as locationOption, which
     * startLocation applies.
     */
    private val defaultOption: AMapLocationClientOption
        get() {
            val mOption = AMapLocationClientOption()
            mOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy//可选，设置定位模式，可选的模式有高精度、仅设备、仅网络。默认为高精度模式
            mOption.isGpsFirst = false//可选，设置是否gps优先，只在高精度模式下有效。默认关闭
            mOption.httpTimeOut = 30000//可选，设置网络请求超时时间。默认为30秒。在仅设备模式下无效
            mOption.isNeedAddress = true//可选，设置是否返回逆地理地址信息。默认是true
            mOption.isOnceLocation = true//可选，设置是否单次定位。默认是false
            mOption.isOnceLocationLatest = false//可选，设置是否等待wifi刷新，默认为false.如果设置为true,会自动变为单次定位，持续定位时不要使用
            // setLocationProtocol is a static call, so it sets the protocol for every client in
            // the process, not only for this option.
            AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP)
            //可选， 设置网络请求的协议。可选HTTP或者HTTPS。默认为HTTP
            mOption.isSensorEnable = false//可选，设置是否使用传感器。默认是false
            mOption.isWifiScan = true //可选，设置是否开启wifi扫描。默认为true，如果设置为false会同时停止主动刷新，停止以后完全依赖于系统刷新，定位位置可能存在误差
            mOption.isLocationCacheEnable = false //可选，设置是否使用缓存定位，默认为true
            // This call overrides the isOnceLocationLatest = false set above, so the option ends
            // up waiting for a fresh Wi-Fi scan.
            mOption.setOnceLocationLatest(true) //可选，设置是否等待wifi刷新，默认为false.如果设置为true,会自动变为单次定位，持续定位时不要使用
            return mOption
        }

    private fun initLocation() {
        //初始化client
        locationClient = AMapLocationClient(context)
        //设置定位参数

        locationOption = defaultOption
        // 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        locationOption!!.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        // Both settings repeat what defaultOption already did, so locationOption matches the
        // separate fresh copy given to the client next.
        locationOption!!.setOnceLocationLatest(true)//设置单次定位后等待WIFI结果
        // 设置定位参数
        locationClient!!.setLocationOption(defaultOption)
        // The listener is registered once here, and later fixes reuse it without registering
        // again.
        locationClient!!.setLocationListener(locationListener)
    }

    fun startLocation() {
        // Reapplying locationOption on every start means changes made to it after construction
        // take effect on the next fix.
        locationClient!!.setLocationOption(locationOption)
        locationClient!!.startLocation()
    }

    fun stopLocation() {
        locationClient!!.stopLocation()
    }

    fun destroyLocation() {
        if (null != locationClient) {
            /**
             * 如果AMapLocationClient是在当前Activity实例化的，
             * 在Activity的onDestroy中一定要执行AMapLocationClient的onDestroy
             */
            locationClient!!.onDestroy()
            // Clearing both fields makes a repeated destroyLocation a no-op, while a later
            // startLocation or stopLocation hits the !! and throws NullPointerException.
            locationClient = null
            locationOption = null
        }
    }


}
