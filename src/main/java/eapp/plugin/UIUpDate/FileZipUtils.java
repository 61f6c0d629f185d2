/*
 * Keeps a downloaded H5 bundle in an app_test folder inside the app's data directory and decides
 * which start page to load. loadUrl sets privateFilePath, and download, unZip and fileCopy all
 * build paths from it, so loadUrl has to be called before them. checkNewVersion asks a server
 * whether a newer version exists. When the type flag is set, a background thread downloads a zip,
 * which is then unpacked into app_test_temp. On success app_test_temp replaces app_test and the
 * RefreshPage callback runs. On failure the partial folder is removed.
 */
package eapp.plugin.UIUpDate;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.skytech.eapp.SharedPreferencesHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileZipUtils {
    /**
     * Permissions checked together by isPermissionGranted and requested together by
     * checkPermission with request code 0.
     */
    private static final String[] permission = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET
    };

    /**
     * The app's data directory, taken from the files dir minus its last six characters. Set only
     * by loadUrl.
     */
    private String privateFilePath;


    private ZipInputStream zipIn;
    /**
     * Static, so each constructor call resets it for every instance. Each instance's buf keeps the
     * size it was created with.
     */
    private static int bufSize;


    private int readBytes;
    private byte[] buf;
    private ZipEntry zipEntry;

    /**
     * 创建解压缩工具类
     */
    public FileZipUtils(RefreshPage mRefreshPage, Activity activity) {
        // Uses a 512-byte copy buffer for unzipping.
        this(512);
        this.mRefreshPage = mRefreshPage;
        this.mActivity = activity;
    }

    public String loadUrl(String url) {
        // Drops the trailing "/files" (six characters). For example /data/data/pkg/files becomes
        // /data/data/pkg.
        privateFilePath = mActivity.getFilesDir().getPath().substring(0, mActivity.getFilesDir().getPath().length() - 6);
        String testPath = privateFilePath + "/app_test";
        File file = new File(testPath);
        // If app_test exists, its app_Eapp/app_sdk/index.html is loaded when present; otherwise
        // the given url is used. With no app_test and an empty url, a bundled asset page is chosen
        // instead.
        if (file.exists()) {
            testPath += "/app_Eapp/app_sdk/index.html";
            File fileIn = new File(testPath);
            return (fileIn.exists()) ? "file://" + testPath : url;
        } else if (url.isEmpty()) {
            return assetUrl();
        }

        return url;
    }

    private RefreshPage mRefreshPage;
    private Activity mActivity;

    public interface RefreshPage {
        void refresh();
    }

    /**
     * 创建解压缩工具类
     * bufSize 缓存大小 byte，
     */
    public FileZipUtils(int bufSize) {
        this.bufSize = bufSize;
        buf = new byte[bufSize];
    }

    /**
     * 请求权限
     *
     * @param activity
     * @return
     */
    public boolean checkPermission(Activity activity) {
        // Returns true only when all four permissions are held. Otherwise it starts the system
        // request and returns false without waiting for the answer.
        if (isPermissionGranted(activity)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, permission, 0);
        return false;

    }

    public boolean isPermissionGranted(Activity activity) {
        // Below Android M permissions are granted at install, so this always returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < permission.length; i++) {
                //注意这里的Permission.GRANTED要和checkSelfPermission的值对应
                int ret = ContextCompat.checkSelfPermission(activity, permission[i]);
                if (ret != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * zipPath :zip路径，
     * activity:当前活动,
     * file压缩后的名称
     * **/
    public boolean unZip(String zipPath, final Activity activity, String file) {
        // The zip file itself is deleted afterward whether or not extraction succeeded. Any
        // exception leaves unZipped false, and the target folder is then removed.
        boolean unZipped = false;
        try {
            zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
            File tempPath = new File(privateFilePath + "/" + file);
            if (!tempPath.exists()) tempPath.mkdirs();
            // file is passed as "/app_test_temp", so joining it to privateFilePath without a
            // separator still gives a proper path.
            File baseDir = new File(privateFilePath + file).getCanonicalFile();
            //逐一读取ZIP文件
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                File actualFile = new File(privateFilePath + file + "/" + zipEntry.getName());
                // Entries whose canonical path falls outside the target folder, such as names with
                // "../", are skipped.
                if (!isInsideDir(baseDir, actualFile)) {
                    zipIn.closeEntry();
                    continue;
                }
                if (!zipEntry.isDirectory()) {
                    File parent = actualFile.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    try (FileOutputStream out = new FileOutputStream(actualFile)) {
                        // Reads until the current entry ends; zipIn.read returns -1 at the end of
                        // each entry.
                        while ((readBytes = zipIn.read(buf)) > 0) {
                            out.write(buf, 0, readBytes);
                        }
                    }
                } else {
                    actualFile.mkdirs();
                }
                zipIn.closeEntry();
            }
            unZipped = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipIn != null) zipIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File zipFile = new File(zipPath);
        zipFile.delete();
        if (unZipped) fileCopy(privateFilePath);
        else deleteFile(new File(privateFilePath + file));
        return unZipped;
    }

    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links. The separator check keeps a
        // sibling such as base + "x" from counting as inside.
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    public void fileCopy(String privateFilePath) {
        // Deletes the old app_test, then renames app_test_temp over it and calls refresh. The last
        // delete only removes the temp folder if the rename did not move it.
        File file = new File(privateFilePath + "/app_test_temp");
        File existingFile = new File(privateFilePath + "/app_test");
        if (existingFile.exists()) {
            deleteFile(existingFile);
        }
        file.renameTo(existingFile);
        mRefreshPage.refresh();
        deleteFile(file);
    }

    /**
     * Only acts on directories, emptying them depth-first before removing them. A plain file
     * passed directly is left in place.
     */
    private void deleteFile(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    if (f.isFile()) {
                        f.delete();
                    } else if (f.isDirectory()) {
                        deleteFile(f);
                    }
                }
                file.delete();
            }
        }
    }

    /**
     * 下载各种类型的文件
     * url 文件地址
     * 返回是否下载并解压成功
     * **/
    private boolean download(String url) {
        // Uses a blocking call, so it must run off the main thread; checkNewVersion calls it from
        // a new Thread.
        try {
            // 创建网络网络请求客户端
            OkHttpClient okHttpClient = new OkHttpClient();
            // 创建一个网络请求对象
            Request request = new Request.Builder().url(url).build();
            // 发送网络请求，获得响应对象
            Response response = okHttpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                return false;
            }
            // 获取存储卡的权限，如果没有权限，去申请权限
            int permission = ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The request is started but not awaited. The write below goes to the app's private
            // data directory either way.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 从未授权状态
                ActivityCompat.requestPermissions(mActivity, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
            // 创建一个文件
            File file = new File(privateFilePath + "/wwwtest.zip");
            // The body is copied from offset 0 to wwwtest.zip, then unpacked into app_test_temp.
            // The result of that unpacking is returned.
            try (InputStream is = response.body().byteStream();
                 RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
                // 设置从0点开始写
                randomAccessFile.seek(0);
                int len;
                byte[] buffer = new byte[1024];
                while ((len = is.read(buffer)) != -1) {
                    randomAccessFile.write(buffer, 0, len);
                }
            }
            return unZip(privateFilePath + "/wwwtest.zip", mActivity, "/app_test_temp");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    public void checkNewVersion(String url, String msg, final boolean type) {
        // The stored version defaults to "0". The query looks like url?curVersionCode=3&type=msg,
        // with an empty type when msg is null.
        String curVersionCode = SharedPreferencesHelper.getSharedPreference(mActivity).getString("curH5TempVersio", "0");
        if (msg == null) msg = "";
        if (curVersionCode == null) curVersionCode = "";
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS).build();
        String queryUrl = url + "?curVersionCode=" + curVersionCode + "&type=" + msg;
        Request request = new Request.Builder()
                .url(queryUrl)
                .get().build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("onFailure", "onFailure: ", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("onSuccess", "onSuccess: " + response);
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                JSONObject json = JSONObject.parseObject(response.body().string());
                // The update is downloaded only when the server reports hasUpdate and the type
                // flag is true. The new versioncode is stored only after download and extraction
                // both succeed, so a failed attempt is retried on the next check.
                if (json != null && json.getBoolean("hasUpdate")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (type && download(json.getString("url"))) {
                                SharedPreferencesHelper.putString(mActivity, "curH5TempVersio", json.getString("versioncode"));
                            }
                        }
                    }).start();
                }
            }
        });
    }

    private String assetUrl() {
        String loadingUrl = "file:///android_asset/emptyTihtml.html";

        AssetManager assetManager = mActivity.getAssets();
        try {
            // Falls back to the empty placeholder page unless the asset root lists an app_test
            // folder.
            String[] allFiles = assetManager.list("");
            for (String file : allFiles) {
                if (file.equals("app_test")) {
                    loadingUrl = "file:///android_asset/app_test/index.html";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loadingUrl;
    }
}
