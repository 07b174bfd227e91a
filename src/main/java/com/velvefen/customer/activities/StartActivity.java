/*
 * Shows a full-screen splash with the app version, then checks for network access and asks a
 * server whether a newer version exists before opening the main screen. `CheckUpdateThread` and
 * `UpdateThread` run in the background and report back only through messages to `updateHandler`.
 * `updateHandler` then drives the rest of the flow: an update prompt, a download with a progress
 * dialog, and installing the package. If a step fails or no update is found, it falls back to a
 * browser download or goes straight to the main activity. `mUpdateDownloadUrl` is shared state: it
 * must be set by the new-version message before either download path runs.
 */
package com.velvefen.customer.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvefen.customer.R;
import com.velvefen.customer.utils.CheckUpdateThread;
import com.velvefen.customer.utils.Global;
import com.velvefen.customer.utils.HttpGetUtils;
import com.velvefen.customer.utils.Log;
import com.velvefen.customer.utils.UpdateThread;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.io.File;
import java.util.Arrays;

public class StartActivity extends AppCompatActivity {
    /**
     * Time of the last back press that showed the exit toast, in milliseconds; starting at 0 means
     * the first press always shows the toast.
     */
    private long exitTime = 0;
    private ProgressDialog progressDialog = null;
    /**
     * Filled only by the `CHECKHASNEWSVERSION` message; both the in-app download and the browser
     * fallback read it.
     */
    private String mUpdateDownloadUrl = null;
    private TextView versionName;
    private TextView mTextView;
    private Button btn;
    private Handler updateHandler;
    /**
     * Read from the launching intent; when true, `checkNetWork` skips the server check entirely.
     */
    private boolean isMainReset=false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_start);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Missing extra defaults to false, so a normal launch performs the update check.
        isMainReset=this.getIntent().getBooleanExtra("ismainreset",false);
        initView();
        initHandler();
        // The first check is posted to run 300 ms after creation on the main thread; later checks
        // come from the retry button.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                checkNetWork();
            }
        }, 300);
    }

    @Override
    protected void onDestroy() {
        // Drops messages from the background threads that are already queued, so they are not
        // handled for a destroyed activity.
        updateHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two presses are needed to exit: a press at t=0 shows the toast and stores the time,
            // and a second press at t=1500 ms finds a gap of 2000 ms or less and finishes.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(StartActivity.this,
                ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("app升级下载");
        progressDialog.setProgress(-progressDialog.getProgress());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIcon(R.mipmap.ic_launcher);
        progressDialog.setMessage("下载中，请稍后...");
        progressDialog.show();
    }

    private void initView() {
        btn = (Button) findViewById(R.id.flush_btn);
        mTextView = (TextView) findViewById(R.id.error_textview);
        versionName = (TextView) findViewById(R.id.servison_tv);
        btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                checkNetWork();
            }
        });
        String version = getVersionName();
        versionName.setText("版本V" + version);
    }

    /**
     * Entry point for the update check, called after the startup delay and by the retry button.
     */
    private void checkNetWork() {
        if(isMainReset){
            btn.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.VISIBLE);
            // In the reset case the retry button and error text are made visible, but the
            // no-update message then launches the main activity at once.
            updateHandler.sendEmptyMessage(Global.CHECKNOTHASNEWSVERSION);
            return;
        }
        boolean isOpenNetWork = HttpGetUtils
                .isOpenNetwork(getApplicationContext());
        // Without network, the process stops here with the retry button shown, and the user must
        // press it to try again.
        if (!isOpenNetWork) {
            btn.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
            String version = getVersionName();
            // `getVersionName` returns null when the package lookup fails; in that case the server
            // is skipped and the main screen opens.
            if (version != null){
                // 告诉服务端当前版本
                CheckUpdateThread checkUpdate = new CheckUpdateThread(updateHandler, version,getResources().getString(R.string.url_updata));
                checkUpdate.start();
            }else {
                updateHandler.sendEmptyMessage(Global.CHECKNOTHASNEWSVERSION);
            }
        }
    }

    private void initHandler() {
        // Bound to the main looper, so every case below runs on the UI thread, where the dialogs
        // are shown and activities started.
        updateHandler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("HandlerLeak")
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Both codes lead to the same browser fallback, which depends on
                    // `mUpdateDownloadUrl` already being set.
                    case Global.DOWNLOADUPDATEFAIL:// 自己下载失败，使用浏览器下载
                    case Global.NOTENOUGHSTORAGESPACE:// 连接升级服务器失败
                        softUpdateByBroswer();
                        break;
                    case Global.CHECKHASNEWSVERSION:// 有更新通知
                        Bundle bundle = msg.getData();
                        // The sender puts the download URL in `obj` and the change description in
                        // the data bundle under "des".
                        mUpdateDownloadUrl = (String) msg.obj;
                        showUpdateHint(bundle.getString("des"));
                        break;
                    case Global.PROGRESSUPDATE:// 更新下载中，更新显示进度
                        if (progressDialog != null) {
                            // `arg1` carries the download percentage; when it reaches 100 or more
                            // the dialog closes, and later progress messages are ignored once
                            // `progressDialog` is dismissed.
                            progressDialog.setProgress(msg.arg1);
                            if (progressDialog.getProgress() >= 100) {
                                progressDialog.dismiss();
                            }
                        }
                        break;
                    case Global.DOWNLOADUPDATESUCCESS:// 更新下载完毕
                        String fileFullPath = (String) msg.obj;
                        if (fileFullPath != null) {
                            try {
                                File file = new File(fileFullPath);
                                // The downloaded file is installed only if it has this app's
                                // package name and the same signatures as the installed copy;
                                // otherwise it is deleted and the app continues normally.
                                if (!isOwnPackageArchive(file)) {
                                    file.delete();
                                    launchMainActivity();
                                    break;
                                }
                                // Hands the archive to the system installer and closes the splash;
                                // an exception here is only logged, so the splash stays open.
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(file),
                                        "application/vnd.android.package-archive");
                                startActivity(intent);
                                finish();
                            } catch (Exception e) {
                                Log.d1(e.toString());
                            }
                        } else {
                            launchMainActivity();
                        }
                        break;
                    case Global.CHECKNOTHASNEWSVERSION:// 没更新
                        launchMainActivity();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void launchMainActivity() {
        Intent iLogin;
        // API 26 (O) and above gets `MainNoX5Activity`, and older releases get `MainX5Activity`;
        // for example, SDK 28 opens `MainNoX5Activity`.
        if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            iLogin=new Intent(StartActivity.this,MainNoX5Activity.class);
        }else{
            iLogin=new Intent(StartActivity.this,MainX5Activity.class);
        }
        startActivity(iLogin);
        this.finish();
        // Passing 0 and 0 disables the transition animation after finishing.
        this.overridePendingTransition(0, 0);
    }

    private void appUpdate() {
        try {
            // If external storage is not mounted, or anything here throws, the update falls back
            // to the browser.
            if (!isCanUseSD()) {
                softUpdateByBroswer();
            } else {
                // 自己下载
                startDownloadThread();
            }
        } catch (Exception e) {
            softUpdateByBroswer();
        }
    }

    private void startDownloadThread() {
        // Target path under the external storage root, passed to `UpdateThread` as the save
        // location.
        String saveFileFullPath = Environment
                .getExternalStorageDirectory().getAbsolutePath()
                + "/tfhelper";
        UpdateThread updateThread = new UpdateThread(updateHandler,
                mUpdateDownloadUrl, saveFileFullPath);
        updateThread.start();
        // The dialog is created in the same main-thread call that starts the thread, so no
        // progress message can be handled before `progressDialog` exists.
        createProgressDialog();
    }

    @SuppressLint("NewApi")
    private void showUpdateHint(String des) {
        String desStr = new String();
        // An empty description gives a generic notice; otherwise the text is prefixed with a
        // heading and a line break.
        if (des.equals("")) {
            desStr = "检测到新版本";
        } else {
            desStr = "更新内容如下：\n" + des;
        }
        AlertDialog.Builder builder;
        AlertDialog alertDialog;
        builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("检测到新版本");
        builder.setMessage(desStr);
        builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                appUpdate();
                dialog.dismiss();
            }
        });
        // Declining the update, or cancelling the dialog below, opens the same main activity as
        // `launchMainActivity`, chosen by SDK level.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Intent iLogin;
                if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    iLogin=new Intent(StartActivity.this,MainNoX5Activity.class);
                }else{
                    iLogin=new Intent(StartActivity.this,MainX5Activity.class);
                }
                startActivity(iLogin);
                arg0.dismiss();
                finish();
                overridePendingTransition(0, 0);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                Intent iLogin;
                if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    iLogin=new Intent(StartActivity.this,MainNoX5Activity.class);
                }else{
                    iLogin=new Intent(StartActivity.this,MainX5Activity.class);
                }
                startActivity(iLogin);
                dialog.dismiss();
                finish();
                overridePendingTransition(0, 0);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();

        // Storage permission is requested as soon as the prompt is shown, before the user chooses,
        // because the in-app download writes to external storage.
        AndPermission.with(this).permission(Permission.Group.STORAGE).start();
    }

    private void softUpdateByBroswer() {
        // Hands the update URL to whatever app handles `ACTION_VIEW` for it and closes the splash.
        Uri uri = Uri.parse(mUpdateDownloadUrl);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
        finish();
    }

    /**
     * Returns false whenever the archive cannot be parsed, has no signatures, has a different
     * package name, or any lookup throws.
     */
    private boolean isOwnPackageArchive(File file) {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(
                    file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null
                    || archiveInfo.signatures.length == 0
                    || !getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = packageManager.getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNATURES);
            // `Arrays.equals` requires the same number of signatures in the same order, each equal
            // to its counterpart in the installed package.
            return installedInfo.signatures != null
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (Exception e) {
            Log.d1(e.toString());
            return false;
        }
    }

    /**
     * Only the fully mounted state counts; read-only or absent media return false.
     */
    private boolean isCanUseSD() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns null instead of throwing when the package info cannot be read.
     */
    private String getVersionName() {
        String version = null;
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(
                    getPackageName(), 0);
            version = packInfo.versionName;
        } catch (Exception e) {
        }
        return version;
    }

}
