/*
 * Fetches every https resource the WebView requests through its own HttpsURLConnection, so the TLS
 * handshake can present the client certificate from the bundled PKCS12 keystore. The constructor
 * builds a static SSLContext from that keystore. Both shouldInterceptRequest overloads turn the
 * URL into a Uri and pass it to processRequest. processRequest opens the connection with that
 * context and wraps the response stream in a WebResourceResponse. Returning null lets the WebView
 * load the resource itself, which happens for non-https URLs and failed fetches.
 */
package com.renrorio.esjygz.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.renrorio.esjygz.interfaces.WVCallBack;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SslPinningWebViewClient extends BaseWebViewClient{

    private static InputStream client_input = null;
    /**
     * Because this field is static, each new instance rebuilds it and replaces the context that
     * all instances use.
     */
    private static SSLContext sslContext = null;

    public SslPinningWebViewClient(Context context, WVCallBack callBack) {
        super(context, callBack);
        initSSLContext(context);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Logger.e("shouldInterceptRequest "+url);
        Uri uri = Uri.parse(url);
        return processRequest(uri);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Logger.e("shouldInterceptRequest2 "+request.getUrl().toString());
        Uri uri = Uri.parse(request.getUrl().toString());
        return processRequest(uri);
    }

    private void initSSLContext(Context context){
        try {
            client_input = context.getResources().getAssets().open("server.p12");
            sslContext = SSLContext.getInstance("TLS");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(client_input, "KEYSTORE_PASSWORD".toCharArray());

            // The key managers supply the client key and chain. Passing null trust managers to
            // sslContext.init makes the default trust managers verify the server.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
            sslContext.init(kmf.getKeyManagers(), null,
                    new SecureRandom());
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.e("tyl","Exception="+ex.getMessage());
        }
        finally{
            try {
                // This runs after both success and failure, so the asset stream is closed after
                // the keystore has read it.
                client_input.close();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e("tyl","Exception="+e.getMessage());
            }
        }
    }

    private WebResourceResponse processRequest(Uri uri) {
        InputStream input;
        String mime;
        String encoding;

        // Non-https requests, such as http or data URLs, return null and are loaded by the WebView
        // as usual.
        if (!"https".equals(uri.getScheme())) {
            return null;
        }
        try {
            URL connectURL = new URL(uri.toString());
            HttpsURLConnection conx = (HttpsURLConnection) connectURL.openConnection();
            conx.setSSLSocketFactory(sslContext.getSocketFactory());
            // Hostnames are still checked by the platform default verifier; only the key material
            // comes from sslContext.
            conx.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

            input = conx.getInputStream();
            String contentType = conx.getContentType();
            encoding = conx.getContentEncoding();
            mime = null;

            if (contentType != null) {
                // Parameters after the first semicolon are dropped, so "text/html; charset=utf-8"
                // gives the mime "text/html". encoding comes from the Content-Encoding header, not
                // from the charset.
                if (contentType.contains(";")) {
                    String[] values = contentType.split(";");
                    mime = values[0].trim();
                } else {
                    mime = contentType;
                }
                return new WebResourceResponse(mime, encoding, input);
            }
        }  catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached when the response has no Content-Type or the fetch threw an exception, so the
        // WebView falls back to its own loading.
        return null;
    }
}
