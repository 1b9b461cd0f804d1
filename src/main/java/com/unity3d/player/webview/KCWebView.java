/*
 * Wraps a WebView in a vertical LinearLayout with fixed settings and clients, optionally topped by
 * a 3dp horizontal progress bar. Each constructor sets the showProgressBar flag, from the
 * attribute where one is given, and then builds the children in initView. initView also registers
 * an H5JsBridge that routes page calls to mH5JsInterface. The default interface lets the page set
 * canAppGoBack, which turns the back key into a call to the page's appGoBack(). After each page
 * finishes, the client calls the page's loadFinished(), stores the title for getTitle and passes
 * it to the optional listener.
 */
package com.unity3d.player.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.unity3d.player.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 封装后的webview，加入通用的webclient处理
 */

public class KCWebView extends LinearLayout {

    /**
     * Defaults to true. Only the attribute constructors change it, and they do so before initView
     * reads it.
     */
    private boolean isProgressBarShow = true;
    private Context mContext;
    private WebView mWebView;
    /**
     * Null when the progress bar is disabled, so every use checks for null.
     */
    private ProgressBar progressbar;
    private OnWebViewPageFinishedListener onWebViewPageFinishedListener;

    public KCWebView(Context context) {
        super(context);
        mContext = context;
        initView();
    }


    public KCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KCWebView);
        // Reads showProgressBar from the KCWebView styleable; an absent attribute keeps true.
        isProgressBarShow = typedArray.getBoolean(R.styleable.KCWebView_showProgressBar, true);
        typedArray.recycle();
        initView();
    }

    public KCWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KCWebView);
        isProgressBarShow = typedArray.getBoolean(R.styleable.KCWebView_showProgressBar, true);
        typedArray.recycle();
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        if (isProgressBarShow) {
            progressbar = new ProgressBar(mContext, null,
                    android.R.attr.progressBarStyleHorizontal);
            // dp2Px(3) at density 2.0 gives 6.5, which the cast truncates to 6 px.
            progressbar.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, (int) dp2Px(3)));
            progressbar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.layer_progressbar_bg));
            addView(progressbar);
        }

        mWebView = new WebView(mContext) {
            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                // The back key is caught on release only while canAppGoBack is true. The page then
                // handles navigation through its own appGoBack(), and the event is consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && canAppGoBack) {
                    mWebView.loadUrl("javascript:appGoBack()");
                    return true;
                }
                return super.onKeyUp(keyCode, event);
            }
        };
        mWebView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Posted, so the layer type is set when the view's message queue runs rather than during
        // construction.
        post(new Runnable() {
            @Override
            public void run() {
                if (progressbar != null)
                    progressbar.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        });

        addView(mWebView);

        mWebView.setWebChromeClient(new CusWebChromeClient());
        initWebSetting();
        // mH5JsInterface is already set here, because field initializers run before the
        // constructor body calls initView.
        mWebView.addJavascriptInterface(new H5JsBridge(mWebView, mH5JsInterface), "H5JsBridge");
        mWebView.removeJavascriptInterface("searchBoxJavaBredge_");
        mWebView.setWebViewClient(new CusWebViewClient());

        // Cookies are accepted process-wide through the shared CookieManager.
        CookieManager.getInstance().setAcceptCookie(true);
    }




    /**
     * Null until the first page finishes loading.
     */
    public String getTitle() {
        return mTitle;
    }

    private String mTitle;

    class CusWebViewClient extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs on every finished load; it has effect only if the page defines loadFinished().
            mWebView.loadUrl("javascript:loadFinished()");
            mTitle = view.getTitle();
            if (onWebViewPageFinishedListener != null)onWebViewPageFinishedListener.onTitle(mTitle);
            // Acts only when image loading was off; after the first finished page the setting
            // stays true.
            if (!view.getSettings().getLoadsImagesAutomatically()) {
                view.getSettings().setLoadsImagesAutomatically(true);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // Every SSL error cancels the load; no certificate error is ever allowed through.
            handler.cancel();
        }
    }

    class CusWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // Asks the user whether this origin may have the location. The choice is not kept, so
            // each later prompt asks again.
            DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                }
            };
            // The dialog cannot be cancelled, so the callback is answered only through one of the
            // two buttons, both routed to answer.
            new AlertDialog.Builder(mContext)
                    .setMessage(mContext.getString(R.string.geolocation_prompt, origin))
                    .setCancelable(false)
                    .setPositiveButton(R.string.geolocation_allow, answer)
                    .setNegativeButton(R.string.geolocation_deny, answer)
                    .show();
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }


        /**
         * Passes an empty accept type to the two-argument form. The three-argument form also
         * delegates there, dropping capture.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback,
                                    String acceptType, String capture) {
            openFileChooser(valueCallback, acceptType);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType) {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressbar != null) {
                // 100 hides the bar, and any lower value shows it and updates it: 40 on a hidden
                // bar makes it visible at 40. This also undoes setProgressbarVisibility on the
                // next load.
                if (newProgress == 100) {
                    progressbar.setVisibility(GONE);
                } else {
                    if (progressbar.getVisibility() == GONE)
                        progressbar.setVisibility(VISIBLE);
                    progressbar.setProgress(newProgress);
                }
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }

    private void initWebSetting() {
        if (mWebView == null) return;
        WebSettings settings = mWebView.getSettings();

        // Below KitKat images start disabled, and onPageFinished enables them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLoadsImagesAutomatically(true);
        } else {
            settings.setLoadsImagesAutomatically(false);
        }

        // Every request goes to the network instead of the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 设置 缓存模式
        settings.setAllowFileAccess(true); // 设置可以访问文件
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // 设置适应屏幕
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        // Geolocation permission data is stored in the app-private database directory.
        settings.setGeolocationDatabasePath(mContext
                .getApplicationContext().getDir("database",
                        Context.MODE_PRIVATE).getPath());


    }

    /**
     * The +0.5 makes the caller's int cast round to the nearest pixel. Without a context, the dp
     * value is returned unscaled.
     */
    private float dp2Px(int dp) {
        final Context context = getContext();
        if (context != null) {
            final float scale = context.getResources().getDisplayMetrics().density;
            return dp * scale + 0.5f;
        }
        return dp;
    }

    /**
     * Ignored when the bar was disabled.
     */
    public void setProgressbarVisibility(int visibility) {
        if (progressbar != null) progressbar.setVisibility(visibility);
    }

    public void loadURL(String url) {
        if (mWebView != null) mWebView.loadUrl(url);
    }
    /**
     * The token is sent verbatim as the Authorization header of this request only, so the caller
     * must include any scheme prefix.
     */
    public void loadURL(String url, String token) {
        if (mWebView != null) {
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Authorization", token);
            mWebView.loadUrl(url,extraHeaders);
        }
    }

    /**
     * The default handler ignores nativeDo, answers cookie requests with a fixed text, and copies
     * the page's back state into canAppGoBack.
     */
    H5JsInterface mH5JsInterface = new H5JsInterface() {
        @Override
        public void nativeDo(JSONObject jsonObject) {
        }

        @Override
        public void canAppGoBack(boolean canGoBack) {
            canAppGoBack = canGoBack;
        }

        @Override
        public String cookieOption(JSONObject jsonObject) {
            return "the is empty";
        }
    };

    /**
     * Registers a fresh bridge under the same name, replacing the old one; page JavaScript sees it
     * after the next load. A custom interface no longer updates canAppGoBack unless it calls
     * setCanAppGoBack.
     */
    public void setH5JsInterface(H5JsInterface h5JsInterface) {
        this.mH5JsInterface = h5JsInterface;
        if (mWebView != null)
            mWebView.addJavascriptInterface(new H5JsBridge(mWebView, h5JsInterface), "H5JsBridge");
    }

    public void setCanAppGoBack(boolean canAppGoBack) {
        this.canAppGoBack = canAppGoBack;
    }

    /**
     * False until the page or setCanAppGoBack sets it; the WebView's onKeyUp reads it.
     */
    private boolean canAppGoBack;

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Stops loading, disables script, and clears history and child views before destroying the
     * WebView, which must not be used afterwards.
     */
    public void destroy() {
        mWebView.stopLoading();
        mWebView.getSettings().setJavaScriptEnabled(false);
        mWebView.clearHistory();
        mWebView.removeAllViews();
        mWebView.destroy();
    }

    /**
     * Notified from onPageFinished with the title of each finished page.
     */
    public interface OnWebViewPageFinishedListener{
        void onTitle(String title);
    }

    public void setOnWebViewPageFinishedListener(OnWebViewPageFinishedListener onWebViewPageFinishedListener) {
        this.onWebViewPageFinishedListener = onWebViewPageFinishedListener;
    }
}
