/*
 * Runs the four-tab main screen, keeps its content in step with a websocket, and shows a message
 * badge. Each bottom bar item maps by index to a content fragment; switching hides the current
 * fragment and shows or adds the target in one container, and the toolbar is reset for the chosen
 * tab. Startup builds the tabs, registers the home-key receiver, refreshes cached reference data
 * if the launching intent asks for it, and starts a background runnable. If the socket is not
 * open, that runnable calls sendHeartBeat with a callback that routes JSON by typeCode to the
 * cache DAO, the badge or the session properties. Badge changes reach the views through mHandler.
 */
package cn.garnoza.b2b.erp2.controller.main;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garnoza.b2b.erp2.R;
import cn.garnoza.b2b.erp2.controller.BusinessActivity;
import cn.garnoza.b2b.erp2.controller.TestActivity;
import cn.garnoza.b2b.erp2.controller.commons.BaseBrijoneNavbarActivity;
import cn.garnoza.b2b.erp2.controller.commons.TabbarItemFragment;
import cn.garnoza.b2b.erp2.core.BrijOneCache;
import cn.garnoza.b2b.erp2.db.dao.BrijOneCacheDataDao;
import cn.garnoza.b2b.erp2.db.vo.BrijOneCacheDataVO;
import cn.garnoza.b2b.erp2.js.JSCallApp;
import cn.garnoza.b2b.erp2.net.socket.BrijOneWebSocket;
import cn.garnoza.b2b.erp2.net.socket.BrijOneWebSocketHeartbeatCallback;
import cn.garnoza.b2b.erp2.receiver.BrijOneHomeWatcherReceiver;
import cn.garnoza.b2b.erp2.utils.BrijOneJsonUtil;
import cn.garnoza.b2b.erp2.utils.BrijOneSyncCacheDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseBrijoneNavbarActivity
        implements TabbarItemFragment.OnFragmentInteractionListener, IndexFragment.OnFragmentInteractionListener, BillsFragment.OnFragmentInteractionListener, StatisticsFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener {
    /**
     * Holds the runtime class name and tags every log line written here, including those from the
     * heartbeat runnable.
     */
    private final String TAG = this.getClass().getName();

    /**
     * Intent extra read in initData; only an exact VALUE_RELOAD_CACHE triggers the cache refresh,
     * and a missing or other value skips it.
     */
    public static final String KEY_RELOAD_CACHE = "KEY_RELOAD_CACHE";
    public static final String VALUE_RELOAD_CACHE = "1";

    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always gives a gap over 2000 ms and shows the toast.
     */
    private long mExitTime;
    /**
     * Index-aligned with contentFragmentList: bottom item i selects fragment i, and
     * bottomItemClickEffects styles item i by its switch case i.
     */
    private List<View> bottomItemList = new ArrayList<View>();
    private List<Fragment> contentFragmentList = new ArrayList<Fragment>();
    /**
     * Index of the fragment now shown; switchContent compares it to the target so a tap on the
     * current tab does nothing.
     */
    private int mCurrentContentFragment;

    private BrijOneWebSocket mBrijOneWebSocket;

    /**
     * Message code that handleMessage checks; messages with any other what are passed to the
     * superclass without touching the badge.
     */
    private final int Handler_What_Badge = 1;
    private final String Handler_Msg_key = "Handler_Msg_key";

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // A Handler built without a Looper binds to the thread running onCreate, so
        // showMessageBadgeNav runs there even when showMessageBadge is called from the socket
        // callback.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (Handler_What_Badge == msg.what) {
                    String show = msg.getData().getString(Handler_Msg_key);
                    showMessageBadgeNav(show);
                }
                super.handleMessage(msg);
            }
        };
        // initView must run first: it adds fragment 0 and styles the toolbar before initData
        // starts the socket thread, which may post badge updates.
        initView();
        initData();
    }

    @Override
    protected void initView() {

        // The order of these four views fixes tab indexes 0 to 3 for the labels, the fragments and
        // the switch cases in bottomItemClickEffects.
        bottomItemList.add(findViewById(R.id.tabBarActivity_fragment_1));
        bottomItemList.add(findViewById(R.id.tabBarActivity_fragment_2));
        bottomItemList.add(findViewById(R.id.tabBarActivity_fragment_3));
        bottomItemList.add(findViewById(R.id.tabBarActivity_fragment_4));

        bottomItemList.get(0).setClickable(true);
        bottomItemList.get(1).setClickable(true);
        bottomItemList.get(2).setClickable(true);
        bottomItemList.get(3).setClickable(true);


        ((TextView) bottomItemList.get(0).findViewById(R.id.tabBarFragment_textView)).setText("首页");
        ((TextView) bottomItemList.get(1).findViewById(R.id.tabBarFragment_textView)).setText("制单");
        ((TextView) bottomItemList.get(2).findViewById(R.id.tabBarFragment_textView)).setText("查询");
        ((TextView) bottomItemList.get(3).findViewById(R.id.tabBarFragment_textView)).setText("资料");

        // Same order as the bottom items. Only fragment 0 is attached below; the others are added
        // the first time their tab is chosen.
        contentFragmentList.add(IndexFragment.newInstance(null, null));
        contentFragmentList.add(BillsFragment.newInstance(null, null));
        contentFragmentList.add(StatisticsFragment.newInstance(null, null));
        contentFragmentList.add(SettingsFragment.newInstance(null, null));


        mCurrentContentFragment = 0; //FLAG ,current fragment

        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.add(R.id.tabBarActivity_scrollViewLayout, contentFragmentList.get(0));
        transaction.commit();

        // Applies the selected look to tab 0 and sets the toolbar title and buttons, matching the
        // fragment just committed.
        bottomItemClickEffects(0);

        for (int i = 0; i < bottomItemList.size(); i++) {
            // Each listener stores its own index i, which becomes the target of switchContent on
            // click.
            bottomItemList.get(i).setOnClickListener(new BrijoneBottomItemListOnClickListener(i));
        }

    }

    @Override
    protected void initData() {
        // Paired with the unregister call in onDestroy.
        BrijOneHomeWatcherReceiver.getInstance(this).registerHomeKeyReceiver();
        String loadCache = getIntent().getStringExtra(KEY_RELOAD_CACHE);
        // Putting the constant first makes a missing extra (null) compare false.
        if(VALUE_RELOAD_CACHE.equals(loadCache)){
            // Each call makes a new BrijOneSyncCacheDataUtil and asks it to update one named cache
            // category.
            new BrijOneSyncCacheDataUtil().updateCacheData(this, "goods");
            new BrijOneSyncCacheDataUtil().updateCacheData(this, "customer");
            new BrijOneSyncCacheDataUtil().updateCacheData(this, "supplier");
            new BrijOneSyncCacheDataUtil().updateCacheData(this, "staff");
            new BrijOneSyncCacheDataUtil().updateCacheData(this, "account");
            new BrijOneSyncCacheDataUtil().updateCacheData(this, "storage");
            new BrijOneSyncCacheDataUtil().updateCacheData(this, "unit");
            new BrijOneSyncCacheDataUtil().updateCacheData(this, "goodsCate");
            new BrijOneSyncCacheDataUtil().updateCacheData(this, "customerCate");
            new BrijOneSyncCacheDataUtil().updateCacheData(this, "supplierCate");
            new BrijOneSyncCacheDataUtil().updateCacheData(this, "token");
            new BrijOneSyncCacheDataUtil().updateCacheData(this, "account");
        }
        mBrijOneWebSocket = BrijOneWebSocket.getInstance();
        startRun();
    }

    /**
     * Starts one runnable on a new thread; the runnable has no loop, so each startRun call makes
     * one delayed check of the socket.
     */
    private void startRun() {
        SendHeartBeatThread mSendHeartBeatThread = new SendHeartBeatThread(mBrijOneWebSocket);
        new Thread(mSendHeartBeatThread).start();
    }

    //----------------------SOCKET START--------------------------------------------------------------->
    private class SendHeartBeatThread implements Runnable {

        BrijOneWebSocket mBrijOneWebSocket;
        /**
         * Starts from the socket's mHeartBeatInterval and is overwritten whenever the callback
         * reports a new interval.
         */
        long mHeartBeatInterval;

        public SendHeartBeatThread(BrijOneWebSocket mBrijOneWebSocket) {
            this.mBrijOneWebSocket = mBrijOneWebSocket;
            this.mHeartBeatInterval = mBrijOneWebSocket.mHeartBeatInterval;
        }

        @Override
        public void run() {
            try {
                // Waits 5 seconds once before checking. An interrupt during the wait jumps to the
                // catch block and skips the check.
                Thread.sleep(5000);
                Log.i(TAG, "run: listen WebSocket Status......");
                // The null test short-circuits, so isOpen is only called on an existing socket.
                if (mBrijOneWebSocket.mWebSocket == null || !mBrijOneWebSocket.mWebSocket.isOpen()) {
                    Log.i(TAG, "run: WebSocket disconnect......");
                    mBrijOneWebSocket.sendHeartBeat(false, new BrijOneWebSocketHeartbeatCallback() {
                        @Override
                        public void onHeartBeatInterval(long interval) {
                            mHeartBeatInterval = interval;
                        }

                        @Override
                        public void onGetData(String data) {
                            Log.i(TAG, "BrijOneWebSocket onGetData = " + data);
                            // Parses the pushed JSON into a map. Branches compare constants first,
                            // so a missing typeCode or opt selects no branch. Example:
                            // {"typeCode":"cache","opt":"D","id":"42"} reaches deleteCache("42").
                            Map<String, String> dataMap = BrijOneJsonUtil.json2Object(data, HashMap.class);
                            //Handle Cache Data
                            if ("cache".equals(dataMap.get("typeCode"))) {
                                BrijOneCacheDataDao dao = new BrijOneCacheDataDao();
                                // "A" and "U" both go to updateCache with the nested "data" parsed
                                // as a BrijOneCacheDataVO; "D" deletes by the top-level "id"; any
                                // other opt changes nothing.
                                if ("A".equals(dataMap.get("opt")) || "U".equals(dataMap.get("opt"))) {
                                    // 保存数据
                                    BrijOneCacheDataVO vo = BrijOneJsonUtil.json2Object(dataMap.get("data"), BrijOneCacheDataVO.class);
                                    dao.updateCache(vo);
                                } else if ("D".equals(dataMap.get("opt"))) {
                                    // 删除数据
                                    dao.deleteCache(dataMap.get("id"));
                                }
                            } else if ("message".equals(dataMap.get("typeCode"))) {
                                // 新消息，显示消息角标
                                onSocketMessage();
                            } else if ("session".equals(dataMap.get("typeCode"))) {
                                // 获取新session实时修改
                                Log.i(TAG, "******onGetData******: data=>" + data);
                                // The "data" value is passed on as a string and parsed as JSON
                                // again in updateSession, so it must itself hold a JSON object.
                                updateSession(dataMap.get("data"));
                            }
                        }

                        @Override
                        public void onGetKick(String data) {
                            // A kick notice is only logged; the socket and screen are left as they
                            // are.
                            Log.i(TAG, "BrijOneWebSocket onGetKick = " + data);
                        }
                    });
                }
            } catch (InterruptedException e) {
                // Logs the interrupt; run then ends without contacting the socket.
                Log.e(TAG, "run: ", e);
            }
        }
    }


    /**
     * Writes MessageBadge = "1" into the app.$session scope first, then updateMessageBadge reads
     * that key back, so the badge shows whatever value is stored under it.
     */
    private void onSocketMessage() {
        /**
         * new data format
         * {
         * "scope": "app.$session",
         * "key": "MessageBadge",
         * "value": "1"
         * }
         */
        String jSCallApp_postGlobalValue_parameter = "{\"key\":\"MessageBadge\",\"value\":\"1\",\"scope\":\"app.$session\"}";
        new JSCallApp().callPostGlobalValue(this, jSCallApp_postGlobalValue_parameter);
        updateMessageBadge();
    }

    private void updateSession(String data){
        // Merges the pushed keys into the "properties" object of the stored session JSON, which
        // must exist. Keys already there are overwritten and the rest are kept: properties
        // {a:1,b:2} merged with {b:3,c:4} give {a:1,b:3,c:4}.
        Map<String, String> dataMap = BrijOneJsonUtil.json2Object(data, HashMap.class);
        String session = BrijOneCache.getInstance().getApplicationSession();
        Map sessionMap = BrijOneJsonUtil.json2Object(session, HashMap.class);
        Map<String, String> propertiesMap = (Map<String, String>) sessionMap.get("properties");
        for(Map.Entry<String, String> entry : dataMap.entrySet()){
            propertiesMap.put(entry.getKey(),entry.getValue());
        }
        sessionMap.put("properties",propertiesMap);
        // Serializes the whole session again, so fields outside "properties" are carried over as
        // they were.
        session = BrijOneJsonUtil.object2Json(sessionMap);

        // Stores the merged session both as the application session and as the global value
        // "ApplicationSession" in the "$session" scope.
        BrijOneCache.getInstance().setApplicationSession(session);
        BrijOneCache.getInstance().setAppGlobalValue("ApplicationSession", session, "$session");
        BrijOneCache.getInstance().setApplicationSession(session);
    }

    /**
     * Update Message badge
     */
    private void updateMessageBadge() {
        //App Global value with scope
        String jSCallApp_getGlobalValue_parameter = "{\"key\":\"MessageBadge\",\"scope\":\"app.$session\"}";
        // Reads the badge value back through the same JSCallApp global-value path that the web
        // side uses.
        String value = new JSCallApp().callGetGlobalValue(this, jSCallApp_getGlobalValue_parameter);
        Log.i(TAG, "updateMessageBadge: get a new message，show message badge......" + "value=" + value);

        showMessageBadge(value);
    }

    @Override
    public void showMessageBadge(String isShow) {
        // Puts the value in a Bundle under Handler_Msg_key so handleMessage can take it out and
        // call showMessageBadgeNav on the handler's thread.
        Message m = new Message();
        m.what = Handler_What_Badge;
        Bundle b = new Bundle();
        b.putString(Handler_Msg_key, isShow);
        m.setData(b);
        mHandler.sendMessage(m);
    }

    //----------------------SOCKET END--------------------------------------------------------------->
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * The from index must be the tab now shown, because it is the fragment hidden. Example: on tab
     * 0, the first tap on tab 2 hides 0 and adds 2; a later tap on 2 from tab 1 hides 1 and shows
     * 2. Fragments are never removed, so each keeps its state.
     */
    private void switchContent(int from, int to) {
        if (mCurrentContentFragment != to) {
            mCurrentContentFragment = to;

            // The bar and toolbar are restyled before the fragment transaction is committed.
            bottomItemClickEffects(to);  //改变tabbar效果

            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            // The isAdded check keeps a fragment from being added to the container twice.
            if (!contentFragmentList.get(to).isAdded()) {    // 先判断是否被add过
                transaction.hide(contentFragmentList.get(from)).add(R.id.tabBarActivity_scrollViewLayout, contentFragmentList.get(to), "tabBarActivity_fragment_content").commit(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                transaction.hide(contentFragmentList.get(from)).show(contentFragmentList.get(to)).commit(); // 隐藏当前的fragment，显示下一个
            }
        }
    }

    /**
     * Walks every bottom item: the selected one gets its "1" drawable and the selected colour and
     * resets the toolbar, and the others get their "0" drawable and the plain colour. Only indexes
     * 0 to 3 have a case.
     */
    private void bottomItemClickEffects(int itemIndex) {
        for (int i = 0; i < bottomItemList.size(); i++) {
            TextView mTextView = ((TextView) bottomItemList.get(i).findViewById(R.id.tabBarFragment_textView));
            ImageView mImageView = ((ImageView) bottomItemList.get(i).findViewById(R.id.tabBarFragment_imageView));

            switch (i) {
                case 0:
                    if (i == itemIndex) {
                        mImageView.setImageDrawable(getDrawable(R.drawable.main_home1));
                        mTextView.setTextColor(getResources().getColor(R.color.colorBottomItemSelected));
                        // All four cases set the same title and buttons: the left button opens the
                        // profile page and the right one opens the message list.
                        super.setTitle("示例进销存");
                        super.showToolBarCancelButton(R.drawable.main_person, "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goMy();
                            }
                        });
                        super.showToolBarDoneButton(R.drawable.main_message, "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goMessage();
                            }
                        });
                    } else {
                        mImageView.setImageDrawable(getDrawable(R.drawable.main_home0));
                        mTextView.setTextColor(getResources().getColor(R.color.colorBottomItem));
                    }
                    break;
                case 1:
                    if (i == itemIndex) {
                        mImageView.setImageDrawable(getDrawable(R.drawable.main_bill1));
                        mTextView.setTextColor(getResources().getColor(R.color.colorBottomItemSelected));
                        super.setTitle("示例进销存");
                        super.showToolBarCancelButton(R.drawable.main_person, "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goMy();
                            }
                        });
                        super.showToolBarDoneButton(R.drawable.main_message, "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goMessage();
                            }
                        });
                    } else {
                        mImageView.setImageDrawable(getDrawable(R.drawable.main_bill0));
                        mTextView.setTextColor(getResources().getColor(R.color.colorBottomItem));
                    }
                    break;
                case 2:
                    if (i == itemIndex) {
                        mImageView.setImageDrawable(getDrawable(R.drawable.main_query1));
                        mTextView.setTextColor(getResources().getColor(R.color.colorBottomItemSelected));
                        super.setTitle("示例进销存");
                        super.showToolBarCancelButton(R.drawable.main_person, "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goMy();
                            }
                        });
                        super.showToolBarDoneButton(R.drawable.main_message, "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goMessage();
                            }
                        });
                    } else {
                        mImageView.setImageDrawable(getDrawable(R.drawable.main_query0));
                        mTextView.setTextColor(getResources().getColor(R.color.colorBottomItem));
                    }
                    break;
                case 3:
                    if (i == itemIndex) {
                        mImageView.setImageDrawable(getDrawable(R.drawable.main_base1));
                        mTextView.setTextColor(getResources().getColor(R.color.colorBottomItemSelected));
                        super.setTitle("示例进销存");
                        super.showToolBarCancelButton(R.drawable.main_person, "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goMy();
                            }
                        });
                        super.showToolBarDoneButton(R.drawable.main_message, "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goMessage();
                            }
                        });
                    } else {
                        mImageView.setImageDrawable(getDrawable(R.drawable.main_base0));
                        mTextView.setTextColor(getResources().getColor(R.color.colorBottomItem));
                    }
                    break;
            }
        }
    }

    class BrijoneBottomItemListOnClickListener implements View.OnClickListener {
        /**
         * Fixed at construction; onClick sends the current tab as from and this index as to.
         */
        private int itemIndex = 0;

        //下标，第几个item
        public BrijoneBottomItemListOnClickListener(int itemIndex) {
            this.itemIndex = itemIndex;
        }

        @Override
        public void onClick(View v) {
            switchContent(mCurrentContentFragment, itemIndex);
        }

    }

    /**
     * Opens BusinessActivity and passes the profile page address in the KEY_URL extra.
     */
    private void goMy() {
        Intent mIntent = new Intent();
        mIntent.setClass(this, BusinessActivity.class);
        String url = "https://erp.example/wap/#/cas/profile";
        mIntent.putExtra("KEY_URL", url);
        startActivity(mIntent);
    }

    /**
     * Public, unlike goMy; opens BusinessActivity on the message list address through the same
     * KEY_URL extra.
     */
    public void goMessage() {
        Intent mIntent = new Intent();
        mIntent.setClass(this, BusinessActivity.class);
        String url = "https://erp.example/wap/#/message/list";
        mIntent.putExtra("KEY_URL", url);
        startActivity(mIntent);
    }

    /**
     * Opens TestActivity with no extras.
     */
    private void goTest(){
        Intent mIntent = new Intent();
        mIntent.setClass(this, TestActivity.class);
        startActivity(mIntent);
    }

    @Override
    public void callActivity(Map map) {

    }

    @Override
    protected void onDestroy() {
        // Unregisters the home-key receiver before the superclass teardown, matching the
        // registration made in initData.
        BrijOneHomeWatcherReceiver.getInstance(this).unregisterHomeKeyReceiver();
        super.onDestroy();
    }

    /**
     * Consumes every back press. Example: a press at time t shows the toast and sets mExitTime to
     * t; a press at t+1500 finishes the activity, and one at t+2500 shows the toast again and
     * resets the time. Other keys go to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "再按一次返回键退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
