/*
 * Shows the bundled Privacy.htm asset full screen in a KCWebView built in code, so its progress
 * bar keeps the default of shown.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.webview.KCWebView;

public class Privacy2Activity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KCWebView wv = new KCWebView(Privacy2Activity.this);
        wv.loadURL("file:///android_asset/Privacy.htm");
        setContentView(wv);
    }
}
