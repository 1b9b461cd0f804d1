/*
 * Exercises KCWebView as built by Privacy2Activity, driving it through Robolectric's
 * ShadowWebView. The shadow records the last loaded URL and headers, the registered clients and
 * the JavaScript interfaces. Tests call those clients and the "H5JsBridge" object directly, then
 * read the effects back from the shadow, the view or the main looper. The tests cover the progress
 * bar, per-request auth headers, the page-finished hook, the bridge, back-key handling, web
 * settings, the geolocation prompt, SSL errors and teardown.
 */
package com.unity3d.player.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.unity3d.player.Privacy2Activity;
import com.unity3d.player.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class KCWebViewTest {

    /**
     * Same asset URL Privacy2Activity loads on launch, reused to reset the shadow's last loaded
     * URL.
     */
    private static final String PAGE = "file:///android_asset/Privacy.htm";

    private Activity activity;
    private KCWebView view;
    private WebView web;
    private ShadowWebView shadowWeb;

    /**
     * Runs before every test, so each test gets a fresh activity and a web view that has already
     * started loading PAGE.
     */
    @Before
    public void openPrivacyScreen() {
        activity = Robolectric.buildActivity(Privacy2Activity.class).setup().get();
        view = (KCWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = view.getWebView();
        shadowWeb = shadowOf(web);
    }

    /**
     * Looks up the object the view registered under the JavaScript name "H5JsBridge"; the cast
     * fails if another type was registered under that name.
     */
    private H5JsBridge bridge() {
        return (H5JsBridge) shadowWeb.getJavascriptInterface("H5JsBridge");
    }

    /**
     * With the attribute set to false the view holds only its WebView. Without the attribute it
     * holds two children, with the ProgressBar first, so the bar is on by default.
     */
    @Test
    public void showProgressBarAttributeDecidesWhetherTheBarIsMade() {
        KCWebView without = new KCWebView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.showProgressBar, "false").build());
        assertEquals(1, without.getChildCount());
        assertTrue(without.getChildAt(0) instanceof WebView);

        KCWebView plain = new KCWebView(activity, Robolectric.buildAttributeSet().build());
        assertEquals(2, plain.getChildCount());
        assertTrue(plain.getChildAt(0) instanceof ProgressBar);
    }

    /**
     * The header is recorded only for the load that passed a token. The next plain loadURL records
     * null headers, so the token is not kept for later requests.
     */
    @Test
    public void tokenIsSentAsAuthorizationOfThatRequestOnly() {
        view.loadURL("https://example.com/account", "Bearer abc");
        assertEquals("https://example.com/account", shadowWeb.getLastLoadedUrl());
        assertEquals("Bearer abc", shadowWeb.getLastAdditionalHttpHeaders().get("Authorization"));

        view.loadURL(PAGE);
        assertEquals(PAGE, shadowWeb.getLastLoadedUrl());
        assertNull(shadowWeb.getLastAdditionalHttpHeaders());
    }

    /**
     * Trace: 40 shows the bar at 40, 100 hides it (GONE), and a later 10 shows it again at 10, so
     * each new load brings the bar back.
     */
    @Test
    public void progressBarShowsProgressGoesAtHundredAndComesBack() {
        ProgressBar bar = (ProgressBar) view.getChildAt(0);
        WebChromeClient chrome = shadowWeb.getWebChromeClient();

        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(web, 10);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(10, bar.getProgress());
    }

    /**
     * Images are turned off first so the test can see onPageFinished turn them back on. The same
     * callback also runs the page's loadFinished() and passes the title once to the listener and
     * to getTitle().
     */
    @Test
    public void pageFinishedCallsPageAndHandsOnTitle() {
        List<String> titles = new ArrayList<>();
        view.setOnWebViewPageFinishedListener(titles::add);
        web.getSettings().setLoadsImagesAutomatically(false);

        shadowWeb.getWebViewClient().onPageFinished(web, PAGE);

        assertEquals("javascript:loadFinished()", shadowWeb.getLastLoadedUrl());
        assertEquals(1, titles.size());
        assertNotNull(titles.get(0));
        assertEquals(web.getTitle(), titles.get(0));
        assertEquals(titles.get(0), view.getTitle());
        assertTrue(web.getSettings().getLoadsImagesAutomatically());
    }

    /**
     * callNative posts its work to the main looper. Nothing arrives until the looper idles, and
     * then the calls arrive in order. Empty or malformed JSON reaches nativeDo as null instead of
     * throwing. cookieOption answers at once: it returns the interface's value for good JSON and
     * fixed error strings for bad or empty input.
     */
    @Test
    public void bridgeHandsPageCallsToCallersInterface() throws Exception {
        List<JSONObject> received = new ArrayList<>();
        view.setH5JsInterface(new H5JsInterface() {
            @Override
            public void nativeDo(JSONObject jsonObject) {
                received.add(jsonObject);
            }

            @Override
            public void canAppGoBack(boolean canGoBack) {
            }

            @Override
            public String cookieOption(JSONObject jsonObject) {
                return "cookie " + jsonObject.optString("name");
            }
        });
        H5JsBridge bridge = bridge();

        bridge.callNative("{\"action\":\"share\"}");
        bridge.callNative("");
        bridge.callNative("{bad");
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, received.size());
        assertEquals("share", received.get(0).getString("action"));
        assertNull(received.get(1));
        assertNull(received.get(2));

        assertEquals("cookie sid", bridge.cookieOption("{\"name\":\"sid\"}"));
        assertEquals("JSONException", bridge.cookieOption("{bad"));
        assertEquals("the current json data is empty, maybe is fatal.", bridge.cookieOption(""));
    }

    /**
     * isAppGoBacked records whether the page can go back. While it is "true", the back key-up is
     * consumed and runs appGoBack() in the page. Once it is "false", the key is not consumed and
     * no script runs.
     */
    @Test
    public void backKeyCallsPageOnlyAfterPageSaysItCanGoBack() {
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        bridge().isAppGoBacked("true");
        assertTrue(web.onKeyUp(KeyEvent.KEYCODE_BACK, up));
        assertEquals("javascript:appGoBack()", shadowWeb.getLastLoadedUrl());

        // Reloading PAGE resets the last loaded URL, so any script load on the next key press
        // would show up.
        view.loadURL(PAGE);
        bridge().isAppGoBacked("false");
        assertFalse(web.onKeyUp(KeyEvent.KEYCODE_BACK, up));
        assertEquals(PAGE, shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void webPoliciesAreApplied() {
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getAllowFileAccess());
        assertTrue(settings.getDatabaseEnabled());
        assertTrue(((RoboWebSettings) settings).getGeolocationEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(CookieManager.getInstance().acceptCookie());

        List<Object> answer = new ArrayList<>();
        // The negative button is clicked first, then the positive one, so the callback gets
        // (origin, false, false) and then (origin, true, false); retain is false in both cases.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            shadowWeb.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                    (origin, allow, retain) -> {
                        answer.add(origin);
                        answer.add(allow);
                        answer.add(retain);
                    });
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(prompt.isShowing());
            assertTrue(shadowOf(prompt).getMessage().toString().contains("https://example.com"));
            prompt.getButton(button).performClick();
            // Idling lets the dialog's click handling finish before the next prompt is built.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("https://example.com", false, false, "https://example.com", true, false),
                answer);

        boolean[] cancelled = {false};
        // With any SSL error the client cancels the request rather than proceeding.
        shadowWeb.getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    /**
     * destroy() turns JavaScript off, clears history and destroys the underlying WebView.
     */
    @Test
    public void destroyTurnsOffScriptClearsHistoryAndDestroys() {
        view.destroy();
        assertFalse(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowWeb.wasClearHistoryCalled());
        assertTrue(shadowWeb.wasDestroyCalled());
    }
}
