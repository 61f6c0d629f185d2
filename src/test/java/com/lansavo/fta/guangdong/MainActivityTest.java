/*
 * Robolectric tests that drive MainActivity through its WebView's shadow. They cover which URL a
 * start loads, the waiting overlay, server URL and SSL handling, starting in the background,
 * keyboard resizing, new windows opened in NewActivity, downloads, and reloading when the network
 * returns. The helpers build an activity through setup, find its WebView by id 100 and read the
 * last URL handed to loadUrl; UIUpDateTest reuses start and loaded.
 */
package com.lansavo.fta.guangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.skytech.eapp.NewActivity;
import com.skytech.eapp.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    public static MainActivity start() {
        // setup runs create, start and resume and makes the activity visible, so the first page
        // load has already been requested.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(100);
    }

    public static String loaded(MainActivity activity) {
        // Robolectric renders nothing, so this is only the last URL passed to loadUrl.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void launchLoadsConfigPageOrStoredPage() {
        String page = "file:///android_asset/www/index.html";
        MainActivity activity = start();
        // With empty preferences, the bundled index page loads and is also saved as launchUrl,
        // which UIUpDate reads.
        assertEquals(page, loaded(activity));
        assertEquals(page, SharedPreferencesHelper.getString(activity, "launchUrl", null));

        // A stored load URL without a query gets ?v= and digits appended. Below, a stored URL that
        // already has a query loads exactly as stored.
        SharedPreferencesHelper.putString(activity, MainActivity.EAPP_LOAD_URL, "https://h5.test/app/index.html");
        assertTrue(loaded(start()).matches("https://h5\\.test/app/index\\.html\\?v=\\d+"));

        SharedPreferencesHelper.putString(activity, MainActivity.EAPP_LOAD_URL, "https://h5.test/index.html?v=7");
        assertEquals("https://h5.test/index.html?v=7", loaded(start()));
    }

    @Test
    public void pageLoadTogglesWaitingImageStoresServerUrlAndCancelsSslErrors() {
        MainActivity activity = start();
        WebView web = webView(activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // This assumes the waiting image is the last view added to the decor view.
        View waiting = decor.getChildAt(decor.getChildCount() - 1);
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.onPageStarted(web, "file:///android_asset/www/index.html", null);
        assertEquals(View.VISIBLE, waiting.getVisibility());
        client.onPageFinished(web, "file:///android_asset/www/index.html");
        assertEquals(View.GONE, waiting.getVisibility());
        // evaluateJavascript hands back a JSON string value with its quotes, and the stored server
        // URL has them stripped.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"https://server.test/eapp\"");
        assertEquals("https://server.test/eapp", SharedPreferencesHelper.getString(activity, "getServerUrl", null));

        boolean[] cancelled = {false};
        // The fake handler only records cancel, so the assertion shows that the client cancels
        // rather than proceeds.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void startInBackgroundMovesTaskToBack() {
        // cdvStartInBackground is the extra that makes the activity move its task to the back at
        // start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("cdvStartInBackground", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void keyboardShrinksContentToVisibleFrameAndBack() {
        MainActivity activity = start();
        View child = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int full = activity.getWindow().getDecorView().getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());

        // Halving the display height hides half of full, which is more than a quarter, so
        // FitKeyBoard sets the child to full / 2 (for example, 800 becomes 400). Restoring the
        // height hides nothing, so the child goes back to full.
        display.setHeight(full / 2);
        // Fires the layout event that FitKeyBoard listens for, so the new visible frame is
        // measured.
        child.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full / 2, child.getLayoutParams().height);

        display.setHeight(full);
        child.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full, child.getLayoutParams().height);
    }

    static Intent newWindowIntent() {
        MainActivity activity = start();
        WebView web = webView(activity);
        // This mimics window.open: the transport in the message receives the new WebView, and a
        // true return means the window was accepted.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        WebView newWebView = transport.getWebView();
        // Navigation in the new WebView must be overridden and turned into a started activity,
        // which is read back below.
        assertTrue(shadowOf(newWebView).getWebViewClient().shouldOverrideUrlLoading(newWebView, "https://h5.test/new"));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newWindowStartsNewActivityWithUrlAndTitle() {
        Intent intent = newWindowIntent();
        assertEquals(NewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://h5.test/new", intent.getStringExtra("url"));
        assertTrue(intent.getStringExtra("title").contains("\"bgColor\": \"#d01515\""));
    }

    @Test
    public void newActivityShowsTitleBarLoadsUrlAndBackFinishes() {
        Intent intent = newWindowIntent();
        NewActivity activity = Robolectric.buildActivity(NewActivity.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup bar = (ViewGroup) layout.getChildAt(0);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The title JSON asks for a 44 dp bar, a white title at 20 sp and a back label at 18 sp.
        // Text sizes are compared in pixels.
        assertEquals((int) (44 * metrics.density), bar.getLayoutParams().height);
        assertEquals(0xffd01515, ((ColorDrawable) bar.getBackground()).getColor());
        TextView title = (TextView) bar.getChildAt(0);
        TextView back = (TextView) bar.getChildAt(1);
        assertEquals(0xffffffff, title.getCurrentTextColor());
        assertEquals(20 * metrics.scaledDensity, title.getTextSize(), 0.01);
        assertEquals("返回", back.getText().toString());
        assertEquals(18 * metrics.scaledDensity, back.getTextSize(), 0.01);
        // A left icon is present, so the title JSON's backImage is Default.
        assertNotNull(back.getCompoundDrawables()[0]);
        assertEquals("https://h5.test/new", shadowOf((WebView) layout.getChildAt(1)).getLastLoadedUrl());
        back.performClick();
        assertTrue(activity.isFinishing());

        // With isShow set to "0", the same intent builds no bar, and the WebView is the layout's
        // only child.
        intent.putExtra("title", "{\"isShow\": \"0\"}");
        activity = Robolectric.buildActivity(NewActivity.class, intent).setup().get();
        layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof WebView);
    }

    @Test
    public void downloadOpensOutsideTheApp() {
        MainActivity activity = start();
        // The arguments are the URL, user agent, content disposition, MIME type and length. The
        // started ACTION_VIEW intent carries that URL as its data.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart("https://h5.test/a.apk", "", "", "", 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://h5.test/a.apk"), intent.getData());
    }

    @Test
    public void networkReturnReloadsLaunchUrlOnlyFromErrorPage() {
        MainActivity activity = start();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://h5.test/", null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The main looper is idled so that any posted load
        // has run before the check.
        client.onReceivedError(web, -2, "offline", "https://h5.test/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/www/errorPage.html", loaded(activity));

        Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        // A connectivity broadcast while the error page is showing reloads the launch URL. Below,
        // the same broadcast on another page changes nothing.
        activity.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/www/index.html", loaded(activity));

        web.loadUrl("file:///android_asset/www/other.html");
        activity.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/www/other.html", loaded(activity));
    }
}
