/*
 * Routes WebView navigation and reports load errors. Links starting with tel: open the system
 * dialer through an Intent, and every other URL is loaded back into the same WebView. When a load
 * fails, the WebView is hidden and the error goes to an optional WVCallBack. The context and
 * callback stored by the constructor are used by both overrides.
 */
package com.renrorio.esjygz.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrorio.esjygz.interfaces.WVCallBack;
import com.orhanobut.logger.Logger;

public class BaseWebViewClient extends WebViewClient {

    private WVCallBack callBack;
    private Context context;

    public BaseWebViewClient(Context context,WVCallBack callBack) {
        this.context = context;
        this.callBack = callBack;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.e("shouldOverrideUrlLoading "+url);
        if(url.startsWith("tel:")){
            Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            // context是Application，启动Activity需要新任务
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The context is used only to start the dialer Activity, which is why the new-task
            // flag is added above.
            context.startActivity(intent);
        }else{
            view.loadUrl(url);
        }
        // Returning true means the WebView never navigates by itself, so the loadUrl call is the
        // only reason non-tel URLs still load.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.e("onReceivedError:" + failingUrl +" \n errorcode=" + errorCode);
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The WebView is hidden before the callback runs, so the failed page is not shown. When
        // callBack is null, hiding is the only effect.
        view.setVisibility(View.GONE);
        if(callBack != null){
            callBack.onError(errorCode,description,failingUrl);
        }

    }

}
