/*
 * Hosts a Cordova web view that shows the app's start page behind a loading image and reports page
 * events back to the app. onCreate builds the view, tunes its settings by package name, installs
 * download, new-window and page-lifecycle hooks, then picks a launch URL from a stored override or
 * Cordova's launchUrl, adding a cache-busting "v" parameter. Each finished page is asked for its
 * server base URL, and the answer is saved to shared preferences. A connectivity receiver,
 * registered in onCreate and removed in onDestroy, reloads the launch URL when the network returns
 * while an error page is shown.
 */
package com.lansavo.fta.guangdong;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.skytech.eapp.FitKeyBoard;
import com.skytech.eapp.NewActivity;
import com.skytech.eapp.SharedPreferencesHelper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity {

    /**
     * Start of the current page load in milliseconds, reset in onPageStarted and used only for the
     * elapsed-time log in onPageFinished.
     */
    private long time = System.currentTimeMillis();
    /**
     * Whether the loading image has already been hidden for the current load, so repeated finish
     * callbacks hide it only once.
     */
    private boolean isFinish;
    private NetworkChangeReceiver networkChangeReceiver;
    private SystemWebView systemWebView;
    private IntentFilter intentFilter;
    private Handler mHandler = new Handler();

    private Handler handler = new Handler();
    /**
     * Shared-preferences key for a stored load path that replaces Cordova's launchUrl when it is
     * not empty.
     */
    public static final String EAPP_LOAD_URL = "eapp_loadUrl";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init() creates the Cordova appView, which the lines below read, so it has to run first.
        init();
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        networkChangeReceiver = new NetworkChangeReceiver();//动态注册广播接收器
        // Registered here and unregistered in onDestroy; the two calls must stay paired or
        // onDestroy will fail to unregister.
        registerReceiver(networkChangeReceiver, intentFilter);

        ImageView imageView = new ImageView(this);
        ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView();

       // Added on top of the decor view, so the image covers the web content until onPageFinished
       // hides it.
       viewGroup.addView(imageView);
        systemWebView = (SystemWebView) appView.getView();

        systemWebView.getSettings().setJavaScriptEnabled(true);

        // A fixed package id selects wide-viewport, multi-window settings with no waiting image;
        // any other package gets zoom settings and the waiting image.
        if(getPackageName().equals("com.sky.msytv")){
            Log.e("---------------->","com.sky.msytv");
            systemWebView.getSettings().setLoadWithOverviewMode(true);
            systemWebView.getSettings().setSupportMultipleWindows(true);
            systemWebView.getSettings().setUseWideViewPort(true);//设置此属性，可任意比例缩放。
            systemWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//适应内容大小
        }else {
            Log.e("---------------->","not tv");
            imageView.setImageResource(R.mipmap.waiting);
            systemWebView.getSettings().setLoadWithOverviewMode(true);
            systemWebView.getSettings().setSupportZoom(true);//支持缩放
            systemWebView.getSettings().setBuiltInZoomControls(true);//启用内置缩放装置
            systemWebView.getSettings().setDisplayZoomControls(false);//隐藏原生的缩放控件
            systemWebView.getSettings().setTextZoom(100);//设置文本显示比例
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            systemWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); //5.0以上开启混合模式加载
        }
        // Downloads are not saved by the web view; the URL goes to whatever app handles
        // ACTION_VIEW, and if none exists the failure is only logged.
        systemWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e("MainActivity", "no app opens " + url, e);
                }
            }
        });
        // Multiple-window support is enabled only in the first settings branch, so this hook
        // matters there.
        systemWebView.setWebChromeClient(new SystemWebChromeClient(((SystemWebViewEngine)appView.getEngine())){
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,boolean isUserGesture, Message resultMsg) {

                // The new child WebView is returned to the page through the transport message. Any
                // URL it then tries to load opens NewActivity with the URL and a JSON title-bar
                // setup instead. Returning true stops the child view from loading that URL itself.
                WebView newWebView = new WebView(MainActivity.this);
                view.addView(newWebView);

                WebView.WebViewTransport  transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent(MainActivity.this,NewActivity.class);
                        intent.putExtra("url",url);
                        intent.putExtra("title","{\n" +
                                "\"title\": \"\",\n" +
                                "\"titleHeight\": \"44\",\n" +
                                "\"isShow\": \"1\",\n" +
                                "\"bgColor\": \"#d01515\",\n" +
                                "\"titleColor\": \"#FFFFFF\",\n" +
                                "\"titleFont\": \"20\",\n" +
                                "\"backTitle\": \"返回\",\n" +
                                "\"backFont\": \"18\",\n" +
                                "\"backColor\": \"#FFFFFF\",\n" +
                                "\"backImage\": \"Default\"\n" +
                                "}");
                        startActivity(intent);
                        return true;
                    }
                });
                return true;

            }
        });
        systemWebView.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine)appView.getEngine()){
            @Override
            public void onPageFinished(WebView view, String url) {

                systemWebView.evaluateJavascript("function getEAPP_PRIVATE_SERVER_URL(){return window.EappApi.getBaseServerUrl(0)}; getEAPP_PRIVATE_SERVER_URL();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String serverUrl) {
                        Log.i("qcl0228", "js返回的数据"+serverUrl);
                        if(!TextUtils.isEmpty(serverUrl)){
                            SharedPreferencesHelper.putString(MainActivity.this, "getServerUrl", serverUrl.replace("\"",""));
                        }

                    }
                });
                Log.e("MainActivity","end-start---->"+(System.currentTimeMillis()-time));
                super.onPageFinished(view, url);
                // Only the first finish after a start hides the image. onPageStarted clears the
                // flag and shows the image again.
                if(!isFinish){
                    isFinish = true;
                    imageView.setVisibility(View.GONE);

                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e("MainActivity","page start---->");
                isFinish = false;
                time = System.currentTimeMillis();

                imageView.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Any certificate error cancels the load; the page is never shown over that
                // connection.
                sslErrorHandler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);

            }
        });
        Bundle bundle = getIntent().getExtras();
        // Cordova's background-start extra sends the task to the back right after setup.
        if (bundle != null && bundle.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        String wwwLoadPath = SharedPreferencesHelper.getString(this, EAPP_LOAD_URL, "");
        if(TextUtils.isEmpty(wwwLoadPath)){
            if(!launchUrl.contains("file:///")){
                if(!launchUrl.contains("?") && !wwwLoadPath.contains("&v=")){
                    launchUrl +=  "?v=" + System.currentTimeMillis();
                }else if(launchUrl.contains("?") && !wwwLoadPath.contains("&v=")){
                    launchUrl +=  "&v=" + System.currentTimeMillis();
                }
            }
        }else{
            // A stored path is used as given if it already has a ?v= or &v= parameter. Otherwise
            // ?v=<current millis> is added.
            if(!wwwLoadPath.contains("?v=") && !wwwLoadPath.contains("&v=")){
                launchUrl =  wwwLoadPath + "?v=" + System.currentTimeMillis();
            }else{
                launchUrl = wwwLoadPath;
            }
        }
        Log.e("---launchUrl-------->", launchUrl);
        // The final URL is saved under "launchUrl" before loading.
        SharedPreferencesHelper.putString(MainActivity.this,"launchUrl", launchUrl);
        loadUrl(launchUrl);
        FitKeyBoard.assistActivity(this);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkChangeReceiver);
        super.onDestroy();
    }

    /**
     * On a connectivity broadcast with an available active network, reloads launchUrl only if the
     * view currently shows errorPage.html. Other pages are left alone.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo!=null && networkInfo.isAvailable()){
                String url = systemWebView.getUrl();
                if(url != null && url.contains("errorPage.html")){
                    loadUrl(launchUrl);
                }
            }
        }
    }
}
