/*
 * Checks that the app's launcher entry opens Privacy2Activity and that starting that activity
 * shows the bundled privacy page. It reads the launch intent from the package manager and starts
 * the activity with it under Robolectric. It then finds the KCWebView placed as the first child of
 * the content frame and asserts the URL it last loaded. It also asserts the packaged page defines
 * the loadFinished script hook.
 */
package com.unity3d.player;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.unity3d.player.webview.KCWebView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Privacy2ActivityTest {

    @Test
    public void launcherShowsBundledPrivacyPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the package declares no launcher activity,
        // so a missing launcher entry fails here with a NullPointerException rather than an
        // assertion.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Privacy2Activity.class.getName(), launch.getComponent().getClassName());

        // setup() drives the activity through create, start and resume, so its content view exists
        // before the lookup below.
        Activity activity = Robolectric.buildActivity(Privacy2Activity.class, launch).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        KCWebView view = (KCWebView) content.getChildAt(0);
        assertEquals("file:///android_asset/Privacy.htm",
                shadowOf(view.getWebView()).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("Privacy.htm")) {
            // KCWebView loads javascript:loadFinished() when a page finishes (see KCWebViewTest),
            // so the bundled page must define that function.
            assertTrue(new String(page.readAllBytes(), UTF_8).contains("function loadFinished()"));
        }
    }
}
