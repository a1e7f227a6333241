/*
 * Single-method listener carrying an error code, its description and the URL that failed.
 */
package com.renrorio.esjygz.interfaces

/**
 * @Description webview错误码回调
 */
interface WVCallBack {
    fun onError(errorCode: Int, description: String, failingUrl: String)
}
