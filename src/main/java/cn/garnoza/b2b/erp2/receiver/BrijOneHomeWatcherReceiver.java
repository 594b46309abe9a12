/*
 * Listens for the system-dialog-close broadcast and, when its reason is a Home key press, starts a
 * countdown thread that asks ActivityManager to kill this app's background processes every 300
 * seconds until it is interrupted. One shared receiver and one static Context serve all callers,
 * so getInstance must be called with a Context before registering or unregistering. Other reasons
 * are only logged. interrupted() stops the countdown when the user returns, and at most one
 * countdown runs at a time.
 */
package cn.garnoza.b2b.erp2.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * 自定义home 键监听，返回键监听，当用户点击桌面上的Home键，将程序后台运行，5分钟后自动退出
 *
 */

public class BrijOneHomeWatcherReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "BrijOneHomeReceiver";
    /**
     * Created eagerly; every getInstance call returns this same object, and it is the one that is
     * registered and unregistered.
     */
    private static BrijOneHomeWatcherReceiver mHomeKeyReceiver = new BrijOneHomeWatcherReceiver();

    /**
     * Overwritten by each getInstance call. The countdown thread reads it when the sleep ends, so
     * it uses the most recently passed Context.
     */
    private static Context context;

    /**
     * home键
     */
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";

    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    /**
     * 锁屏
     */
    private static final String SYSTEM_DIALOG_REASON_LOCK = "lock";
    /**
     * assist
     */
    private static final String SYSTEM_DIALOG_REASON_ASSIST = "assist";
    /** 后台运行时间 **/
    private static long backRunSeconds = 300;

    // 私有的构造方法
    private BrijOneHomeWatcherReceiver() {

    }

    /**
     * Stores the given Context as a side effect, even though the receiver itself is shared.
     */
    public static BrijOneHomeWatcherReceiver getInstance(Context cxt) {
        context = cxt;
        return mHomeKeyReceiver;
    }

    /**
     * 注册home键广播
     * */
    public void registerHomeKeyReceiver() {
        Log.i(LOG_TAG, "registerHomeKeyReceiver");
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(mHomeKeyReceiver, homeFilter);
    }

    /**
     * 反注册home监听
     * */
    public void unregisterHomeKeyReceiver() {
        Log.i(LOG_TAG, "unregisterHomeKeyReceiver");
        if(null != mHomeKeyReceiver) {
            context.unregisterReceiver(mHomeKeyReceiver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(LOG_TAG, "onReceive: action: " + action);
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            // android.intent.action.CLOSE_SYSTEM_DIALOGS
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            Log.i(LOG_TAG, "reason: " + reason);

            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                // 短按Home键
                Log.i(LOG_TAG, "homekey");
                // Only a short Home press starts the countdown, and a second press while one is
                // running does not restart it.
                startMonitorThread();
            } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                // 长按Home键 或者 activity切换键
                Log.i(LOG_TAG, "long press home key or activity switch");
            } else if (SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {
                // 锁屏
                Log.i(LOG_TAG, "lock");
            } else if (SYSTEM_DIALOG_REASON_ASSIST.equals(reason)) {
                Log.i(LOG_TAG, "assist");
            }
        }
    }
    /**
     * 线程启动标记
     */
    private volatile MonitorThread mThread = null;

    /**
     * 当用户又进入应用时，终止后台计数线程
     */
    public void interrupted() {
        // The interrupt ends the countdown during its sleep; mThread is cleared at once, so the
        // next Home press starts a fresh countdown.
        if(null != mThread){
            mThread.interrupt();
            mThread = null;
            Log.i(LOG_TAG, "application is activate, go to interrupt thread......");
        }
    }

    /**
     * 启动后台计数线程
     */
    private void startMonitorThread() {
        // Guards against a second thread, since mThread is the only record of the running
        // countdown.
        if (null == mThread) {
            Log.i(LOG_TAG, "Thread start........................................");
            mThread = new MonitorThread();
            mThread.start();
        }

    }

    /**
     * 后台运行计数线程
     * */
    private class MonitorThread extends Thread {

        @Override
        public void run() {
            try {
                while (true) {
                    Log.i(LOG_TAG, "application is running back," + "where exit after " + backRunSeconds + " seconds......");
                    // 300 * 1000 gives 300000 ms, which is five minutes per round.
                    Thread.sleep(backRunSeconds * 1000);
                    Log.i(LOG_TAG, "application is running back and time up，where exit now......");
                    //此处应该调用代码退出应用了
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    // The loop then sleeps again, so the kill request repeats every five minutes
                    // until the thread is interrupted.
                    am.killBackgroundProcesses(context.getPackageName());
                }

            } catch (InterruptedException e) {
                Log.i(LOG_TAG, "application is activate, thread stop......");
                // Cleared only if no fresh countdown has taken its place.
                if (mThread == this) {
                    mThread = null;
                }
            }
        }
    }

}
