/*
 * Receives calls from page JavaScript and forwards them to an H5JsInterface; KCWebView registers
 * it under the name H5JsBridge. callNative parses its argument as JSON and hands it over on the
 * WebView's UI thread via post. isAppGoBacked and cookieOption call the interface directly, on
 * whatever thread the bridge call arrives on. Strings of length 0 or 1 count as empty.
 */
package com.unity3d.player.webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * h5和原生混合开发接口类——供h5数据接入原生
 */
class H5JsBridge {

    private WebView mWebview;
    private H5JsInterface h5JsInterface;

    /**
     * Leaves both fields null, so the bridge calls need the two-argument constructor to reach a
     * WebView and an interface.
     */
    public H5JsBridge() {

    }

    public H5JsBridge(WebView webView, H5JsInterface h5JsInterface) {
        mWebview = webView;
        this.h5JsInterface = h5JsInterface;
    }

    @JavascriptInterface
    public void callNative(final String data) {
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = null;
                // Empty input and unparsable JSON both reach nativeDo as null.
                if (isNotEmpty(data)) {
                    try {
                        object = new JSONObject(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                h5JsInterface.nativeDo(object);
            }
        });
    }

    @JavascriptInterface
    public void isAppGoBacked(final String data) {
        boolean canGoBack = false;
        if (isNotEmpty(data)) {
            // parseBoolean is true only for "true" in any letter case; any other text gives false.
            canGoBack = Boolean.parseBoolean(data);
        }
        h5JsInterface.canAppGoBack(canGoBack);
    }

    @JavascriptInterface
    public String cookieOption(String data) {
        if (isNotEmpty(data)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure returns this literal text to the page and does not call the
                // interface.
                return "JSONException";
            }
            return h5JsInterface.cookieOption(jsonObject);
        } else {
            return "the current json data is empty, maybe is fatal.";
        }
    }

    private boolean isNotEmpty(String data) {
        // A length above 1 is required, so a single character such as "1" counts as empty.
        return data != null && data.length() > 1;
    }


}
