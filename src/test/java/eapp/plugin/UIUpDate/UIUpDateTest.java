/*
 * Tests the UIUpDate plugin through Cordova's plugin manager inside a started MainActivity. The
 * tests run against a local HTTP update server that serves numbered zip bundles from a temporary
 * folder. They cover installing a newer bundle, keeping the old one when a download fails, the URL
 * FileZipUtils.loadUrl picks, a zip entry that climbs out of its folder, and the permission check.
 */
package eapp.plugin.UIUpDate;

import static com.lansavo.fta.guangdong.MainActivityTest.loaded;
import static com.lansavo.fta.guangdong.MainActivityTest.start;
import static com.skytech.eapp.SharedPreferencesHelper.getString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.lansavo.fta.guangdong.MainActivity;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UIUpDateTest {

    static String call(MainActivity activity, String action, String args) {
        // appView and its message queue are private, so the test reaches them through reflection.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        NativeToJsMessageQueue answers = ReflectionHelpers.getField(appView, "nativeToJsMessageQueue");
        answers.setBridgeMode(0);//页面选的桥：消息留在队列里，由这里取出
        appView.getPluginManager().exec("UIUpDate", action, "cb", args);
        // Returns the reply as script. For example, success gives
        // callbackFromNative('cb',true,1,["OK"],false), where 1 is the OK status and cb is the id
        // passed to exec.
        return answers.popAndEncodeAsJs();
    }

    static void zip(File file, String entry) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            // Each test zip holds one small HTML entry under the given path.
            zip.write("<p>H5</p>".getBytes());
        }
    }

    /** 启动替身更新服务器，返回 checkNewVersion 的参数 */
    static String serve(File bundles) throws Exception {
        int port;
        // Binding port 0 picks a free port, which is closed again so the server can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server class has no package and so can't be imported. Reflection calls its main
        // instead, which returns once the server is running in this JVM.
        Class.forName("UpdateServer").getMethod("main", String[].class).invoke(null, (Object) new String[]{"" + port, bundles.getPath()});
        // These match the arguments execute reads: the check URL, a string and a boolean.
        return "[\"http://127.0.0.1:" + port + "/check\", \"\", true]";
    }

    @Test
    public void updateInstallsNewerBundleAndNextStartOpensIt() throws Exception {
        File bundles = Files.createTempDirectory("bundles").toFile();
        zip(new File(bundles, "2.zip"), "app_Eapp/app_sdk/index.html");
        String check = serve(bundles);

        MainActivity activity = start();
        String page = "file://" + activity.getFilesDir().getParent() + "/app_test/app_Eapp/app_sdk/index.html";
        assertEquals("cordova.callbackFromNative('cb',true,1,[\"OK\"],false);", call(activity, "checkNewVersion", check));
        // Polls up to 100 times at 100 ms intervals, idling the main looper so that the load
        // posted by refresh can run.
        for (int i = 0; i < 100 && !(page.equals(loaded(activity)) && "2".equals(getString(activity, "curH5TempVersio", null))); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(page, loaded(activity));
        assertEquals("2", getString(activity, "curH5TempVersio", null));
        // refresh stored the page, so the next start below opens it with ?v= appended.
        assertEquals(page, getString(activity, MainActivity.EAPP_LOAD_URL, null));

        MainActivity next = start();
        String opened = loaded(next);
        assertTrue(opened.startsWith(page + "?v="));
        // With version 2 installed and no higher zip, a second check changes neither the page nor
        // the stored version.
        call(next, "checkNewVersion", check);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(opened, loaded(next));
        assertEquals("2", getString(next, "curH5TempVersio", null));
    }

    @Test
    public void brokenOrMissingBundleKeepsOldOneAndIsOfferedAgain() throws Exception {
        File bundles = Files.createTempDirectory("bundles").toFile();
        File broken = new File(bundles, "3.zip");
        zip(broken, "app_Eapp/app_sdk/index.html");
        // Cutting the zip to its first 60 bytes leaves an archive that can't be extracted.
        Files.write(broken.toPath(), Arrays.copyOf(Files.readAllBytes(broken.toPath()), 60));
        String check = serve(bundles);
        MainActivity activity = start();
        File old = new File(activity.getFilesDir().getParent(), "app_test/app_Eapp/app_sdk/index.html");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old".getBytes());
        // Round one offers the broken 3.zip. Round two offers 4, because the folder name 4.zip
        // matches the server's pattern, yet its download fails.
        for (int i = 0; i < 2; i++) {
            call(activity, "checkNewVersion", check);
            Thread.sleep(1000);
            assertEquals("old", new String(Files.readAllBytes(old.toPath())));
            assertEquals("0", getString(activity, "curH5TempVersio", "0"));
            new File(bundles, "4.zip").mkdir();//4.zip 是目录：服务器答 404
        }
    }

    @Test
    public void loadUrlPrefersBundleThenGivenUrlThenEmptyPage() throws IOException {
        MainActivity activity = start();
        // loadUrl needs no callback, so null is passed.
        FileZipUtils utils = new FileZipUtils(null, activity);
        assertEquals("file:///android_asset/emptyTihtml.html", utils.loadUrl(""));
        assertEquals("https://h5.test/", utils.loadUrl("https://h5.test/"));
        File page = new File(activity.getFilesDir().getParent(), "app_test/app_Eapp/app_sdk/index.html");
        page.getParentFile().mkdirs();
        page.createNewFile();
        // Once a file exists at app_test/app_Eapp/app_sdk/index.html, it wins over the given URL.
        assertEquals("file://" + page.getPath(), utils.loadUrl("https://h5.test/"));
    }

    @Test
    public void zipEntryOutsideItsFolderStaysOut() throws IOException {
        MainActivity activity = start();
        File dataDir = activity.getFilesDir().getParentFile();
        FileZipUtils utils = new FileZipUtils(() -> { }, activity);
        utils.loadUrl("");
        // Extracted under app_test_temp, the entry ../x would land in the data folder itself. The
        // check is that no such file appears.
        zip(new File(dataDir, "evil.zip"), "../x");
        utils.unZip(dataDir + "/evil.zip", activity, "/app_test_temp");
        assertFalse(new File(dataDir, "x").exists());
    }

    @Test
    public void checkPermissionAsksUntilGrantedAndOtherActionsAnswerFalse() {
        MainActivity activity = start();
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET};
        // The first check answers false and asks for these four permissions in this order. After
        // they are granted, it answers true.
        assertEquals("cordova.callbackFromNative('cb',true,1,[false],false);", call(activity, "checkPermission", "[]"));
        assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        assertEquals("cordova.callbackFromNative('cb',true,1,[true],false);", call(activity, "checkPermission", "[]"));
        // An unknown action comes back as an error with status 7, the invalid-action status.
        assertTrue(call(activity, "checkVersion", "[]").startsWith("cordova.callbackFromNative('cb',false,7,"));
    }
}
