/*
 * Adds client-certificate authentication to BaseWebViewClient. The constructor reads a PKCS12
 * keystore from the app assets. It keeps the first alias that yields a private key, along with
 * that alias's certificate chain. onReceivedClientCertRequest later hands this pair to the
 * WebView. If loading fails, the fields stay null and every certificate request is cancelled.
 * Every SSL error cancels the load.
 */
package com.renrorio.esjygz.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.renrorio.esjygz.interfaces.WVCallBack;
import com.orhanobut.logger.Logger;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class BasicWebViewClientEx extends BaseWebViewClient {

    /**
     * Stays null when no alias yields a key. The check in onReceivedClientCertRequest also covers
     * a key that was read when no chain was stored.
     */
    private PrivateKey clientCertPrivateKey;
    private X509Certificate[] certificatesChain;

    public BasicWebViewClientEx(Context context, WVCallBack callBack) {
        super(context, callBack);
        //加载密钥及证书链
        initPrivateKeyAndX509Certificate(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        //如果没有证书及密钥（用以单向认证，利用系统证书）；有则传入私钥及证书（用以双向认证，利用自建证书）。
        if(clientCertPrivateKey != null && certificatesChain != null && certificatesChain.length != 0){
            request.proceed(clientCertPrivateKey, certificatesChain);
        }else{
            request.cancel();
        }
    }

    //利用PKCS12证书存储区，加载load客户端验证证书
    //clientCertPrivateKey为私钥，certificatesChain为证书链。
    private void initPrivateKeyAndX509Certificate(Context context){
        try {


            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // The same password literal opens the keystore and its entries. Any failure in this
            // block is caught below and leaves the fields as they were.
            keyStore.load(context.getResources().getAssets().open("server.p12"), "KEYSTORE_PASSWORD".toCharArray());

            Enumeration<String> enumeration = keyStore.aliases();
            //使用第一个带有私钥的别名
            while (enumeration.hasMoreElements()) {
                String keyAlias = enumeration.nextElement();
                // getKey returns null for an alias that holds only certificates, so that alias is
                // skipped. For example, with aliases [ca, client], ca is skipped and client's key
                // and chain are kept.
                clientCertPrivateKey = (PrivateKey) keyStore.getKey(keyAlias, "KEYSTORE_PASSWORD".toCharArray());
                if(clientCertPrivateKey == null){
                    Logger.e("clientCertPrivateKey:null");
                    continue;
                }
                Logger.e("clientCertPrivateKey:"+clientCertPrivateKey.getAlgorithm());
                Certificate[] certificates = keyStore.getCertificateChain(keyAlias);
                // The chain is copied element by element into an X509Certificate array because
                // request.proceed takes that type.
                certificatesChain = new X509Certificate[certificates.length];
                for (int i = 0; i < certificatesChain.length; i++) {
                    certificatesChain[i] = (X509Certificate) certificates[i];
                }
                // Returning here stops later aliases from overwriting the pair already found.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        //证书错误，取消加载
        handler.cancel();
        Logger.e("SslError:"+error.toString());
    }

}
