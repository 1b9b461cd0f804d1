/*
 * Callbacks that the bridge delivers from page JavaScript: JSON messages, back-navigation state
 * and cookie requests.
 */
package com.unity3d.player.webview;

import org.json.JSONObject;

/**
 * h5JS交互接口类
 */

public interface H5JsInterface {

    void nativeDo(JSONObject jsonObject);

    void canAppGoBack(boolean canGoBack);

    String cookieOption(JSONObject jsonObject);
}
