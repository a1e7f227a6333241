/*
 * Shows a message to the user, either as a dialog closed by its single button or as a short toast.
 */
package com.renrorio.esjygz.utils

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast

object ToastUtils {
    fun showAlert(context: Context,msg:String){
        var builder = AlertDialog.Builder(context)
        builder.setMessage(msg)
        // The positive button only dismisses the dialog; nothing else runs on click.
        builder.setPositiveButton("提示"
        ) { di, _ ->
            di.dismiss()
        }
        builder.create().show()
    }
    fun showToast(context: Context, s: String) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
    }



}
