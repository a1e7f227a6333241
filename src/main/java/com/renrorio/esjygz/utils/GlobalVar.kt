/*
 * Holds app-wide constants and flags, such as the DEBUG switch that MyApplication reads to decide
 * whether Logger output is printed.
 */
package com.renrorio.esjygz.utils

object GlobalVar {

    @JvmField val DOWNLOAD_SAME_HOST = false

    val WAIT_TIME = 3000L

    val DEBUG = true

    @JvmField var USE_LICENSE = true

    val INDEX_PAGE = "/h5/jumin/main"
    val HOME_PAGE = "https://portal.example:8443/jtysgz/h5/jumin/login"

    val APP_NAME = "ESJYGZ"

    val DOWNLOAD_PATH = "Download"


    @JvmField val LICENSE_KEY = "LICENSE_KEY_PLACEHOLDER"

    @JvmField val LICENSE_NAME = "server.p12"
}
