/*
 * Callback that receives a location result as one JSON string.
 */
package com.renrorio.esjygz.interfaces

interface LocalcationResultCallback {
    fun result(jsonStr: String)
}
