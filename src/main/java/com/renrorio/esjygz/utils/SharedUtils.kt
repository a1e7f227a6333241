/*
 * Saves, reads and clears string values in one private preferences file, which all instances share
 * because each constructor call reassigns the same static handle.
 */
package com.renrorio.esjygz.utils

import android.content.Context
import android.content.SharedPreferences

class SharedUtils(context: Context) {

    companion object {
        private lateinit var sp: SharedPreferences
    }

    init {
        sp = context.getSharedPreferences(GlobalVar.APP_NAME, Context.MODE_PRIVATE)
    }

    fun writeSP(key: String, value: String) {
        val editor = sp.edit()
        editor.putString(key, value)
        // commit writes synchronously on the calling thread before returning.
        editor.commit()
    }
    fun getSP(key: String): String {
        return sp.getString(key, "")
    }
    fun clearSP(){
        var editor = sp.edit()
        editor.clear()
        editor.commit()
    }
}
