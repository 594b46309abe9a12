/*
 * Runs the launch screen: it shows a splash image and a progress dialog at the bottom, starts an
 * app version check over HTTP and, on a background thread, waits one second and reads the
 * remembered user name, password and fingerprint choice. Both paths report to one Handler through
 * MSG_CHECK_SUCCESS. goToNext runs only when isTimeOn, set by the thread, and isAfterCheck, set
 * once the version check lets the app go on, are both true. From there the user goes to the guide
 * screen, the login screen, a fingerprint prompt, or straight to an automatic login whose failure
 * clears the stored password. A required update instead holds the user on a dialog that opens the
 * download link.
 */
package cn.garnoza.b2b.erp2.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.garnoza.b2b.erp2.R;
import cn.garnoza.b2b.erp2.controller.cas.LoginActivity;
import cn.garnoza.b2b.erp2.controller.commons.BaseBrijoneNavbarActivity;
import cn.garnoza.b2b.erp2.core.BrijOneCache;
import cn.garnoza.b2b.erp2.db.dao.BrijoneGlobalValueDao;
import cn.garnoza.b2b.erp2.js.JSCallApp;
import cn.garnoza.b2b.erp2.model.AutoLoginModel;
import cn.garnoza.b2b.erp2.model.GetAppVersionModel;
import cn.garnoza.b2b.erp2.net.BrijOneHttpCallBack;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.xutils.x;

public class InitActivity extends BaseBrijoneNavbarActivity {

    private final String TAG = getClass().getName();
    private Context mContext;

    /**
     * Each of these arrays holds one resource id and only index 0 is read: the splash image in
     * onCreate and the fingerprint icon in getFingerPrintDialog.
     */
    private static final int[] mipmapList = {R.mipmap.brijone_launch_image};
    private static final int[] fingerImage = {R.mipmap.finger};
    private ImageView mImageView;
    private Handler mHandler;
    private GetAppVersionModel mGetAppVersionModel;
    private AutoLoginModel mAutoLoginModel;

    /**
     * Stays true unless the loader thread finds a non-empty stored user name; goToNext then sends
     * the user to the guide screen instead of any login step.
     */
    private boolean isFirstLogin = true;
    /**
     * Filled by LoadInformationRunnable from stored values and sent as request parameters by
     * goAutoLogin; the password is passed through BrijOneCache.openPassword first.
     */
    private String userName;
    private String password;
    /**
     * Compared with the string "true" in goToNext; any other stored value, or none, skips the
     * fingerprint prompt.
     */
    private String useFingerprint;
    private Dialog mFingerPrintDialog;

    /**
     * The two gates for leaving the splash: isTimeOn is set by the loader thread after its wait,
     * and isAfterCheck once the version check lets start-up continue. isTimeOn is cleared when
     * goToNext runs, so any later success message does nothing.
     */
    private boolean isTimeOn = false;
    private boolean isAfterCheck = false;

    /**
     * Values of Message.what read by the handler built in onCreate.
     */
    private final int MSG_CHECK_SUCCESS = 1;
    private final int MSG_CHECK_FAILURE = 2;

    /**
     * Set only when the fingerprint prompt starts; the prompt's button uses mCancellationSignal to
     * stop the scan.
     */
    private FingerprintManagerCompat manager;
    private CancellationSignal mCancellationSignal;

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    /**
     * Shown in onCreate, hidden while update dialogs are up, shown again by goAutoLogin and
     * dismissed before each switch to another screen.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void callActivity(Map data) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_init);
        mContext = this;

        RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mImageView = (ImageView) findViewById(R.id.activity_init_imageView);
        mImageView.setLayoutParams(mParams);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // inSampleSize 2 decodes the splash at half its width and half its height, a quarter of
        // the pixels; FIT_XY then stretches it to fill the screen.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inSampleSize = 2;
        InputStream is = getResources().openRawResource(mipmapList[0]);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mImageView.setImageBitmap(bitmap);

        mProgressDialog = new ProgressDialog(this);
        // With bottom gravity, y is an offset from the bottom edge, so this lifts the dialog
        // upward.
        mProgressDialog.getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = mProgressDialog.getWindow().getAttributes();
        params.y = 400 * 2;
        mProgressDialog.getWindow().setAttributes(params);
        mProgressDialog.setMessage("努力加载中");
        // Not cancelable, so the back key cannot remove it while the checks run.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // xUtils is set up with the application, with its debug logging off, before
        // checkAppVersion sends its request.
        x.Ext.init(getApplication());
        x.Ext.setDebug(false); // 是否输出debug日志
        checkAppVersion();

        // Created on the main thread, so messages from the loader thread and from the version
        // callbacks are all handled there.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Each path sends MSG_CHECK_SUCCESS after setting its own flag, so whichever
                // arrives second finds both set. Example: the check finishes at 0.4 s
                // (isAfterCheck true, isTimeOn false, nothing happens), then the thread posts at 1
                // s and goToNext runs.
                if (MSG_CHECK_SUCCESS == msg.what) {

                    if (isTimeOn && isAfterCheck) {
                        // the first message that finds both done goes on, the other one not again
                        isTimeOn = false;
                        goToNext();
                    }

                } else if (MSG_CHECK_FAILURE == msg.what) {

                    mProgressDialog.hide();

                    // a failed check goes on, as a passed one does, once the stored login is read
                    isAfterCheck = true;
                    sendEmptyMessage(MSG_CHECK_SUCCESS);
                }
                super.handleMessage(msg);
            }
        };

        // Runs the one-second wait and the database reads off the main thread so the UI is not
        // blocked.
        LoadInformationRunnable mLoadInformationRunnable = new LoadInformationRunnable();

        Thread mThread = new Thread(mLoadInformationRunnable);

        mThread.start();

    }

    private void showCheckFailure() {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setCancelable(false);
        alert.setTitle("提示");
        alert.setMessage("检查更新失败。");
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "关闭", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                goClose();
            }
        });
        alert.show();
    }

    private void goClose() {
        mProgressDialog.dismiss();
        finish();
    }

    /**
     * Sends a GET with the User-Agent set to Android; success hands the model's data map to
     * checkNewVersion, failure posts MSG_CHECK_FAILURE so start-up still goes on.
     */
    private void checkAppVersion() {
        mGetAppVersionModel = new GetAppVersionModel();
        mGetAppVersionModel.addHeader("User-Agent", "Android");

        mGetAppVersionModel.brijoneHttpGet(this, new BrijOneHttpCallBack() {
            @Override
            public void brijOneHttpOnSuccess(String modelTag, Map result) {
                Map map = (Map) result.get(mGetAppVersionModel.brijOneGetModelDataKey());
                checkNewVersion(map);
            }

            @Override
            public void brijOneHttpOnFailure(String modelTag, String result) {

                Message message = new Message();
                message.what = MSG_CHECK_FAILURE;
                mHandler.sendMessage(message);

                Log.e(TAG, "brijOneHttpOnFailure: " + result);
            }
        });
    }

    /**
     * Records whether a newer resource bundle exists, then compares app versions. A minimum
     * version above the installed one forces an update, a newer ordinary version offers one, and
     * otherwise the check counts as done. A missing key or unparsable number in the app part falls
     * into the outer catch and posts MSG_CHECK_FAILURE.
     */
    private void checkNewVersion(Map map) {

        try {
            mProgressDialog.hide();

            // Inner try, so a missing or bad resource entry is only logged and the app version
            // check below still runs.
            try {
                Map resourceMap = (Map) map.get("resource");
                String serverResourceVersion = (String) resourceMap.get("version");
                // Both sides are parsed as Float; the outcome is stored as the text "true" or
                // "false" under HAS_NEW_RESOURCE_VERSION.
                if (Float.valueOf(serverResourceVersion) > Float.valueOf("20170713")) {
                    BrijOneCache.getInstance().setAppGlobalValue("HAS_NEW_RESOURCE_VERSION", "true", "VERSION_ABOUT");
                } else {
                    BrijOneCache.getInstance().setAppGlobalValue("HAS_NEW_RESOURCE_VERSION", "false", "VERSION_ABOUT");
                }
            } catch (Exception ex) {
                Log.e(TAG, "checkNewVersion: ", ex);
            }

            Map versionMap = (Map) map.get("android");
            final String downUrl = (String) versionMap.get("trackViewUrl");
            String serverVersion = (String) versionMap.get("version");
            String serverMinVersion = (String) versionMap.get("minVersion");

            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            // Built as versionName, a dot, then versionCode: name 2.1 with code 15 gives 2.1.15,
            // and the server values are compared against that form.
            String localVersion = new StringBuffer(info.versionName).append(".").append(info.versionCode).toString();

            // Forced update: the dialog cannot be cancelled and offers only the update button.
            if (isGreaterThan(serverMinVersion, localVersion)) {

                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setCancelable(false);
                alert.setTitle("软件更新提示");
                alert.setMessage(new StringBuilder().append("发现新版本").append(serverVersion).append("，该版本包含重大更新，请升级后使用。").toString());
                alert.setButton(AlertDialog.BUTTON_POSITIVE, "立即更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        goToUpdateUrl(downUrl);
                    }
                });

                alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        return false;
                    }
                });

                alert.show();

                // Setting the button's own click listener after show replaces the dialog's
                // handler, so a tap does not dismiss the dialog.
                Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        goToUpdateUrl(downUrl);

                    }
                });

            } else if (isGreaterThan(serverVersion, localVersion)) {

                // Optional update: "later" marks the check done and lets start-up go on, "update
                // now" opens the link and ends this activity.
                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setCancelable(false);
                alert.setTitle("软件更新提示");
                alert.setMessage(new StringBuilder().append("发现新版本").append(serverVersion).append("，建议升级。").toString());
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, "稍后提示", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        isAfterCheck = true;
                        Message message = new Message();
                        message.what = MSG_CHECK_SUCCESS;
                        mHandler.sendMessage(message);
                    }
                });
                alert.setButton(AlertDialog.BUTTON_POSITIVE, "立即更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        goToUpdateUrl(downUrl);
                    }
                });

                alert.show();


            } else {

                isAfterCheck = true;

                Message message = new Message();
                message.what = MSG_CHECK_SUCCESS;
                mHandler.sendMessage(message);
            }
        } catch (Exception e) {
            Log.e(TAG, "checkNewVersion: ", e);

            Message message = new Message();
            message.what = MSG_CHECK_FAILURE;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Compares dot-separated versions part by part as floats, treating missing parts as 0, and
     * returns true only when value1 is strictly greater. Example: 1.2.10 against 1.2.9 gives 1=1,
     * 2=2, 10>9, so true; 1.2 against 1.2.0 ends equal, so false. A non-numeric part throws, which
     * checkNewVersion catches.
     */
    private boolean isGreaterThan(String value1, String value2) {

        String[] v1 = value1.split("\\.");
        String[] v2 = value2.split("\\.");
        int maxLength = v1.length;
        if (v2.length > maxLength) {
            maxLength = v2.length;
        }

        boolean isGreaterThan = false;

        for (int i = 0; i < maxLength; i++) {

            float fv1 = 0;
            float fv2 = 0;

            if (v1.length > i) {
                fv1 = Float.valueOf(v1[i]);
            }

            if (v2.length > i) {
                fv2 = Float.valueOf(v2[i]);
            }

            // The first unequal part decides the result; equal parts leave it false and move on to
            // the next part.
            if (fv1 > fv2) {
                isGreaterThan = true;
                break;
            } else if (fv1 < fv2) {
                isGreaterThan = false;
                break;
            } else {
                isGreaterThan = false;
            }
        }

        return isGreaterThan;

    }

    /**
     * 立即更新逻辑,跳转到浏览器进行更新
     */
    private void goToUpdateUrl(String url) {
        // Aims first at the stock browser's activity by class name; after either start, finish
        // ends this activity.
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            // without that browser, any app that views the link does
            it.setComponent(null);
            startActivity(it);
        }
        finish();
    }

    /**
     * Picks the next screen from what the loader thread read: with no stored user name, the guide;
     * with a stored password, the fingerprint prompt or automatic login; otherwise the login
     * screen.
     */
    private void goToNext() {

        Intent mIntent = new Intent();

        if (isFirstLogin) {

            mProgressDialog.dismiss();

            mIntent.setClass(this, GuidanceActivity.class);
            startActivity(mIntent);
            finish();

        } else {

            if (password != null && password.length() > 0) {

                // Fingerprint is used only on API 23 and up and only when the stored choice is
                // "true"; the scan starts before the dialog shows, and its outcome arrives in
                // FingerprintManagerCallBack.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && "true".equals(useFingerprint)) {

                    manager = FingerprintManagerCompat.from(this);

                    mCancellationSignal = new CancellationSignal();
                    manager.authenticate(null, 0, mCancellationSignal, new FingerprintManagerCallBack(), null);

                    mFingerPrintDialog = getFingerPrintDialog(this);

                    mFingerPrintDialog.show();

                } else {

                    goAutoLogin();
                }
            } else {

                mProgressDialog.dismiss();

                mIntent.setClass(this, LoginActivity.class);
                startActivity(mIntent);
                finish();
            }
        }
    }

    /**
     * Shows the progress dialog again and posts the stored user name and password; on success the
     * model's data value is taken as the session string.
     */
    private void goAutoLogin() {

        mProgressDialog.show();

        mAutoLoginModel = new AutoLoginModel();
        mAutoLoginModel.setRequestParameter("userName", userName);
        mAutoLoginModel.setRequestParameter("password", password);
        mAutoLoginModel.setRequestParameter("deviceToken", "YOUR_DEVICE_TOKEN");
        mAutoLoginModel.brijoneHttpRequest(this, new BrijOneHttpCallBack() {
            @Override
            public void brijOneHttpOnSuccess(String modelTag, Map result) {

                String session = (String) result.get(mAutoLoginModel.brijOneGetModelDataKey());

                autoLoginSuccess(session);

                Log.i(TAG, "brijOneHttpOnSuccess");

            }

            @Override
            public void brijOneHttpOnFailure(String modelTag, String result) {

                autoLoginFailure(result);

                Log.e(TAG, "brijOneHttpOnFailure: " + result);

            }
        });
    }

    /**
     * Hands the session to JSCallApp.callPostLoginSuccessHandle, with this activity as context.
     */
    private void autoLoginSuccess(String session) {
        mProgressDialog.hide();
        mProgressDialog.dismiss();
        JSCallApp js = new JSCallApp();
        js.callPostLoginSuccessHandle(this, session);
    }

    /**
     * Deletes the stored password, so on the next launch goToNext finds it empty and opens the
     * login screen instead of logging in automatically. Also reached with null from the
     * fingerprint dialog's button.
     */
    private void autoLoginFailure(String result) {
        new BrijoneGlobalValueDao().deleteDbGlobalValue("db.$remember.password");

        mProgressDialog.hide();
        mProgressDialog.dismiss();

        Intent mIntent = new Intent();

        mIntent.setClass(this, LoginActivity.class);
        startActivity(mIntent);

        finish();

    }

    /**
     * Keeps the splash up for at least one second, then reads the remembered values from the
     * database. All three fields, and isFirstLogin, are written before isTimeOn is set and the
     * message is posted.
     */
    class LoadInformationRunnable implements Runnable {

        @Override
        public void run() {
            try {
                Thread.sleep(1000);

                Message message = new Message();
                message.what = MSG_CHECK_SUCCESS;

                BrijoneGlobalValueDao dao = new BrijoneGlobalValueDao();

                userName = dao.getDbGlobalValue("db.$remember.userName");
                password = BrijOneCache.openPassword(dao.getDbGlobalValue("db.$remember.password"));
                useFingerprint = dao.getDbGlobalValue("db.$remember.useFingerprint");

                if (userName != null && userName.length() > 0) {
                    isFirstLogin = false;
                }

                isTimeOn = true;
                mHandler.sendMessage(message);

            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }

        }
    }

    /**
     * Builds the fingerprint dialog at the bottom of the screen, with its icon and a button that
     * gives up on fingerprint: it cancels the scan, closes the dialog and runs autoLoginFailure,
     * which clears the stored password and opens the login screen.
     */
    private Dialog getFingerPrintDialog(Context mContext) {

        View v = LayoutInflater.from(mContext).inflate(R.layout.fingerprint, null);

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.fingerprint_linearLayout);

        ImageView imageView = (ImageView) v.findViewById(R.id.fingerprint_imageView);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inPurgeable = true;
        opt.inInputShareable = true;

        InputStream is = getResources().openRawResource(fingerImage[0]);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);

        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        imageView.setImageBitmap(bitmap);

        Button button = (Button) v.findViewById(R.id.fingerprint_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCancellationSignal.cancel();
                mFingerPrintDialog.dismiss();
                autoLoginFailure(null);
            }
        });

        Dialog loadingDialog = new Dialog(mContext, R.style.FingerDialog);

        loadingDialog.setCancelable(false);

        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        loadingDialog.getWindow().setGravity(Gravity.BOTTOM);

        // With bottom gravity, this y lifts the dialog by that offset from the bottom edge.
        loadingDialog.getWindow().getAttributes().y = 150 * 2;

        return loadingDialog;
    }

    /**
     * Error, failure and help each show their text in a Toast and vibrate, leaving the dialog up;
     * only success closes it and starts the automatic login.
     */
    class FingerprintManagerCallBack extends FingerprintManagerCompat.AuthenticationCallback {

        private final String TAG = getClass().getName();

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            Toast.makeText(mContext, errString, Toast.LENGTH_SHORT).show();
            fingerPrintErrorVibrator();
            Log.i(TAG, "onAuthenticationError: " + errString);
        }

        @Override
        public void onAuthenticationFailed() {
            Toast.makeText(mContext, "指纹验证失败", Toast.LENGTH_SHORT).show();
            fingerPrintErrorVibrator();
            Log.i(TAG, "onAuthenticationFailed: 验证失败");
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            Toast.makeText(mContext, helpString, Toast.LENGTH_SHORT).show();
            fingerPrintErrorVibrator();
            Log.i(TAG, "onAuthenticationHelp: " + helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            mFingerPrintDialog.hide();
            mFingerPrintDialog.dismiss();
            goAutoLogin();
            Log.i(TAG, "onAuthenticationSucceeded: 验证成功");
        }
    }

    /**
     * Called by every fingerprint callback except success.
     */
    private void fingerPrintErrorVibrator() {
        // 获取系统震动服务
        Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // 震动100毫秒
        vib.vibrate(100);
    }
}
