/*
 * A Cordova plugin that lets the page check for and install H5 bundles through FileZipUtils, which
 * receives the plugin itself as its refresh callback. refresh recomputes the page URL from the
 * stored launchUrl and saves it under EAPP_LOAD_URL for the next start. It then loads that URL in
 * the web view.
 */
package eapp.plugin.UIUpDate;

import com.lansavo.fta.guangdong.MainActivity;
import com.skytech.eapp.SharedPreferencesHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * H5 包更新插件：页面调用 checkNewVersion / checkPermission，新包解压到 app_test 后刷新页面
 */
public class UIUpDate extends CordovaPlugin implements FileZipUtils.RefreshPage {

    private FileZipUtils fileZipUtils;

    @Override
    protected void pluginInitialize() {
        fileZipUtils = new FileZipUtils(this, cordova.getActivity());
        fileZipUtils.loadUrl(launchUrl());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("checkNewVersion".equals(action)) {
            // The arguments are the check URL, a string and a flag. The success reply carries no
            // result of the check itself.
            fileZipUtils.checkNewVersion(args.getString(0), args.getString(1), args.getBoolean(2));
            callbackContext.success();
            return true;
        }
        if ("checkPermission".equals(action)) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, fileZipUtils.checkPermission(cordova.getActivity())));
            return true;
        }
        // Any other action returns false, which Cordova answers with an invalid-action error.
        return false;
    }

    @Override
    public void refresh() {
        final String url = fileZipUtils.loadUrl(launchUrl());
        SharedPreferencesHelper.putString(cordova.getActivity(), MainActivity.EAPP_LOAD_URL, url);
        // WebView calls must run on the UI thread, so the load is posted there.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    private String launchUrl() {
        return SharedPreferencesHelper.getString(cordova.getActivity(), "launchUrl", "");
    }
}
