/*
 * Runs the launch screen: it fixes the app language to Simplified Chinese, asks the server for
 * app-wide info, caches parts of it, and then either offers an update download, refreshes the
 * cached navigation list, or goes on to log in. Each step advances only from the network callback
 * of the step before, in the order checkVersion, then fetchNavList when the navigation data is
 * newer, then autoLogin, then one of three login requests. On a successful login,
 * startMainActivity opens MainActivity carrying splash data read from versionObject, and the
 * caller then closes this screen. versionObject and mainIntent are shared across these steps, so
 * the version reply must arrive before any path reaches startMainActivity.
 */
package com.melberex.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.melberex.db.NavDB;
import com.melberex.model.SplashObject;
import com.melberex.model.VersionObject;
import com.melberex.model.res.ResNavPageObject;
import com.melberex.model.res.ResUserObject;
import com.melberex.model.res.ResVersionObject;
import com.melberex.session.AppConstants;
import com.melberex.session.UserSession;
import com.melberex.utils.CommonUtil;
import com.melberex.utils.LanguageUtils;
import com.melberex.utils.SPUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import lib.http.client.core.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class SplashActivity extends BaseActivity {
    private Context context;
    Intent mainIntent;
    /**
     * Stays null until checkVersion gets a reply whose error_code is "0" and whose data is
     * present; showUpdateProgress and startMainActivity read it, and both are reached only after
     * it is set.
     */
    private VersionObject versionObject = null;
    private ProgressDialog progressDialog;
    /**
     * Set from the response Content-Length in downloadApk and used there as the divisor that turns
     * bytes read into a percentage.
     */
    private int apkLength = 0;

    /**
     * Carries results from the download thread back to the thread that built this handler. what 0
     * holds a percentage under the key "progress" for the progress bar, and what 1 reports a
     * failed download with a toast.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    int progress = msg.getData().getInt("progress");
                    progressDialog.setProgress(progress);
                    break;
                case 1:

                    ToastUtils.show(context, getResources().getString(R.string.updatefailed));
                    break;
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        context = this;
        initLanguage();
    }

    /**
     * Sets the network country code and the app locale to Simplified Chinese before the first
     * request, then starts the launch chain with checkVersion.
     */
    private void initLanguage() {
        // Created once here; startMainActivity and the failure branch of fetchUserInfo both reuse
        // this same intent.
        mainIntent = new Intent();
        String langCode = (String) SPUtils.get(context, "sp_language", LanguageUtils.getLanguage());
        AppConstants.NetworkConstants.country = "cn";
        LanguageUtils.setLanguage(this.getApplicationContext(), Locale.SIMPLIFIED_CHINESE);

        checkVersion();
    }

    /**
     * Posts user_bind with the cached third-party id and type. Only error_code "0" stores the
     * user, opens the main screen and closes this one; any other code or a parse exception is
     * swallowed, so the splash screen stays up.
     */
    private void bindThirdPartyLogin(String loginType, String loginId) {
        //request parameters
        RequestParams requestParams = new RequestParams();
        requestParams.put("action", "user_bind");
        requestParams.put("login_id", loginId);
        requestParams.put("login_type", loginType);
        //request
        XUtilsPost.doPost(requestParams, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String result) {
                try {
                    ResUserObject response = JSON.parseObject(result.toString(), ResUserObject.class);
                    if ("0".equals(response.error_code)) {
                        UserSession.getInstance().setUser(response.data);
                        startMainActivity();
                        finish();
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void getFaileCallBack(String error) {
                // A network failure only logs and shows a toast, so no later step runs.
                Log.i("getFaileCallBack", error);
                ToastUtils.show(context, R.string.network_error);
            }
        });
    }

    /**
     * Same flow as bindThirdPartyLogin but with user_login; autoLogin supplies the email and
     * password from the cached sp_username and sp_password values.
     */
    private void loginWithEmail(String email, String password) {
        //request parameters
        RequestParams requestParams = new RequestParams();
        requestParams.put("action", "user_login");
        requestParams.put("email", email);
        requestParams.put("password", password);
        //request
        XUtilsPost.doPost(requestParams, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String result) {
                try {
                    ResUserObject response = JSON.parseObject(result.toString(), ResUserObject.class);
                    if ("0".equals(response.error_code)) {
                        UserSession.getInstance().setUser(response.data);
                        startMainActivity();
                        finish();
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void getFaileCallBack(String error) {
                Log.i("getFaileCallBack", error);
                ToastUtils.show(context, R.string.network_error);
            }
        });
    }

    //检查版本
    private void checkVersion() {
        //request parameters
        RequestParams requestParams = new RequestParams();
        // other_info returns the app-wide data: the latest version with its download URL and
        // change log, splash settings, cached page info, and update times for store, brand and
        // navigation data.
        requestParams.put("action", "other_info");
        //request
        XUtilsPost.doPost(requestParams, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String result) {
                // After a usable reply the branches are tried in order: a newer server version
                // shows the upgrade dialog, else a newer navigation time refreshes the nav list,
                // else autoLogin runs. A reply with a non-zero error_code or no data takes none of
                // them.
                ResVersionObject version = JSON.parseObject(result.toString(), ResVersionObject.class);
                if (version != null && "0".equals(version.error_code) && version.data != null) {
                    versionObject = version.data;
                    //系统使用公共信息缓存
                    SPUtils.put(context, "sp_common", JSON.toJSONString(versionObject.pages));

                    SPUtils.put(context, "sp_store_update_time", version.data.store_update_time);
                    SPUtils.put(context, "sp_brand_update_time", version.data.brand_update_time);

                    String currentVersion = CommonUtil.getSoftWareVersion(context);
                    // Only a positive result opens the dialog. For example, server "2.1" against
                    // installed "2.0.9" gives 1 - 0 = 1 at the second part.
                    if (compareVersion(version.data.version, currentVersion) > 0) {
                        new AlertDialog.Builder(SplashActivity.this)
                                .setTitle(R.string.versionUpgrade)
                                .setMessage(versionObject.change_log)
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showUpdateProgress();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel closes the screen without logging in, so the app
                                        // does not continue past this point on the older version.
                                        finish();
                                    }
                                }).show();
                    } else if (NavDB.isUpdate(Integer.parseInt(version.data.nav_update_time))) {
                        // The new time is stored first because fetchNavList tags the saved list
                        // with the value read back from sp_nav_update_time. The table is cleared
                        // so the fetched list replaces the old one.
                        SPUtils.put(context, "sp_nav_update_time", version.data.nav_update_time);
                        NavDB.clear();
                        fetchNavList();
                    } else {
                        autoLogin();
                    }
                }
            }

            @Override
            public void getFaileCallBack(String error) {
                ToastUtils.show(context, R.string.network_error);
            }
        });
    }

    // 下载版本
    private void showUpdateProgress() {

        // Network I/O is not allowed on the Android main thread, so the download runs on its own
        // thread while this dialog shows progress through updateHandler.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getResources().getString(R.string.Reminder));
        progressDialog
                .setMessage(getResources().getString(R.string.Downloading));
        progressDialog.setMax(apkLength);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true); //设置进度条是否可以按退回键取消

        //线程开始下载更新
        new Thread() {
            @Override
            public void run() {
                downloadApk(versionObject.app_url);
            }
        }.start();

        progressDialog.show();
    }

    // 下载方法
    private void downloadApk(String url) {
        File file = null;
        int downloadCount = 0;
        int downloadPercent = 0;
        try {
            // Streams the file to external storage in 1024-byte chunks and posts a percentage
            // after each chunk. When the stream is complete, it opens the package installer and
            // closes this screen.
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept-Encoding", "identity"); //此句必须添加，否则文件总大小会得到-1
            connection.connect();
            final InputStream inputStream = connection.getInputStream();
            connection.setConnectTimeout(15 * 1000); //设置链接超时时间
            apkLength = connection.getContentLength();
            File baseFile = null;
            // The target directory is built only when external storage is mounted.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                baseFile = new File(Environment.getExternalStorageDirectory().getPath() + "/.melberex/" + "apk/");
            }
            if (!baseFile.exists()) {
                baseFile.mkdirs();
            }
            file = new File(baseFile.getPath(), "melberex.apk");
            // An earlier download is deleted so each run writes into a new, empty file.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            final FileOutputStream fos = new FileOutputStream(file);
            final byte[] buffer = new byte[1024];

            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
                downloadCount += read;

                // Integer percentage of bytes so far. For example, 256000 bytes read of 512000
                // gives 256000 * 100 / 512000 = 50.
                downloadPercent = downloadCount * 100 / apkLength;
                // A new Message is built each time because a sent message belongs to the queue
                // until it is handled and cannot be refilled.
                final Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("progress", downloadPercent);
                message.what = 0;
                message.setData(bundle);
                updateHandler.sendMessage(message);
            }
            // Reached only after read returns -1, that is, after the whole stream has been
            // written.
            progressDialog.cancel();

            inputStream.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            // what 1 makes the handler show the update-failed toast on its own thread.
            updateHandler.sendEmptyMessage(1);
            // A download that broke off leaves a cut package: it is not offered for install.
            file = null;
        }

        if (file != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + file.getPath()), "application/vnd.android.package-archive");
            startActivity(intent);
            finish();
        }

    }

    //Nav部分
    private void fetchNavList() {
        //request parameters
        RequestParams requestParams = new RequestParams();
        // Fetches the navigation list after checkVersion has cleared the table and stored the new
        // nav_update_time.
        requestParams.put("action", "nav_list");
        XUtilsPost.doPost(requestParams, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String result) {
                ResNavPageObject response = JSON.parseObject(result.toString(), ResNavPageObject.class);
                if (response != null && "0".equals(response.error_code) && response.data.size() > 0) {
                    // The list is saved only for error_code "0" with at least one entry, tagged
                    // with the stored time, or "0" if none is stored.
                    NavDB.save(response.data, (String) SPUtils.get(context, "sp_nav_update_time", "0"));
                }

                // Login goes ahead after any reply that is received, whether or not the list was
                // saved; only a network failure stops the chain, with a toast.
                autoLogin();
            }

            @Override
            public void getFaileCallBack(String error) {
                ToastUtils.show(context, R.string.network_error);
            }
        });
    }

    // Compares dotted versions part by part as numbers, so "2.0.10" is newer than "2.0.2"; a part
    // that is not a number counts as 0.
    private static int compareVersion(String version, String otherVersion) {
        String[] parts = version.split("\\."), otherParts = otherVersion.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            // A missing part counts as 0, so "1.2" against "1.2.1" gives 0 - 1 = -1 at the third
            // part. The raw difference is returned, not just its sign.
            int difference = (i < parts.length && parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0)
                    - (i < otherParts.length && otherParts[i].matches("\\d+") ? Integer.parseInt(otherParts[i]) : 0);
            if (difference != 0) {
                return difference;
            }
        }
        // Reached when every part compares equal, as with "1.0" against "1".
        return 0;
    }

    //自动登录
    private void autoLogin() {
        //如果是第三方登录，则直接取第三方login_id、login_type登录
        //否则取本地缓存的用户名密码登录
        //否则直接取user info
        String login_type = (String) SPUtils.get(context, "sp_login_type", "");
        String login_id = (String) SPUtils.get(context, "sp_login_id", "");
        String username = (String) SPUtils.get(context, "sp_username", "");
        String password = (String) SPUtils.get(context, "sp_password", "");
        // A pair counts only when both values are non-empty; a half-filled third-party pair falls
        // through to the email pair, and with no usable pair the user_info request runs without
        // credentials.
        if (!login_type.equals("") && !login_id.equals("")) {
            bindThirdPartyLogin(login_type, login_id);
        } else if (!username.equals("") && !password.equals("")) {
            loginWithEmail(username, password);
        } else {
            fetchUserInfo();
        }
    }

    //启动主页面
    private void startMainActivity() {
        // The splash fields come from the version reply, so this must run after checkVersion has
        // set versionObject. MainActivity receives them under the extra "object". This method does
        // not finish the activity; each caller does that itself.
        SplashObject splashObj = new SplashObject();
        splashObj.splash_img = this.versionObject.splash_img;
        splashObj.splash_type = this.versionObject.splash_type;
        splashObj.splash_type_value = this.versionObject.splash_type_value;

        mainIntent.setClass(context, MainActivity.class);
        mainIntent.putExtra("object", splashObj);
        startActivity(mainIntent);
    }

    //获取用户信息
    private void fetchUserInfo() {
        //request parameters
        RequestParams requestParams = new RequestParams();
        requestParams.put("action", "user_info");
        //request
        XUtilsPost.doPost(requestParams, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String result) {
                try {
                    ResUserObject response = JSON.parseObject(result.toString(), ResUserObject.class);
                    // A "0" reply opens the main screen even without user data, in which case the
                    // session user is left unchanged. Any other code shows the server's
                    // error_message and keeps the splash screen.
                    if ("0".equals(response.error_code)) {
                        if (response.data != null) {
                            UserSession.getInstance().setUser(response.data);
                        }
                        startMainActivity();
                        finish();
                    } else {
                        ToastUtils.show(context, response.error_message);
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void getFaileCallBack(String error) {
                // On a network failure the main screen still opens, but through mainIntent
                // directly, so no splash extra is added and no user is stored.
                mainIntent.setClass(context, MainActivity.class);
                startActivity(mainIntent);
                finish();

            }
        });
    }
}
