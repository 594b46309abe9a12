/*
 * Keeps one WebSocket connection to the server and runs a two-step exchange on it: a handshake
 * that obtains a dynamic token and a heartbeat interval, then heartbeat requests that carry that
 * token. sendHeartBeat falls back to sendHandShake whenever the socket is missing or not open, a
 * reconnect is forced, or no token is held, and it resumes itself once a token arrives. Replies
 * are parsed into BrijOneWebsocketResponseJSON and routed by their Status and CallBack fields. The
 * socket, the token and the interval are state shared on the single instance, and each method
 * installs its own string handler on the socket before it sends.
 */
package cn.garnoza.b2b.erp2.net.socket;

import android.util.Log;

import cn.garnoza.b2b.erp2.core.BrijOneCache;
import cn.garnoza.b2b.erp2.utils.BrijOneJsonUtil;

import com.google.gson.Gson;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.util.HashMap;
import java.util.Map;

/**
 * @类功能说明: Brij WebSocket处理(单例)
 */

public class BrijOneWebSocket {

    /**
     * Lazily created singleton that is never reassigned after creation, so the session and URL
     * read by the first constructor call stay fixed.
     */
    private static BrijOneWebSocket mBrijOneWebSocket;

    /**
     * 数据回调类型，握手
     */
    public final String CALL_BACK_HANDSHAKE = "onHandShake";
    /**
     * 数据回调类型，心跳
     */
    public final String CALL_BACK_HEARTBEAT = "onHeartBeat";
    /**
     * 数据回调类型，数据
     */
    public final String CALL_BACK_ONDATA = "onData";
    /**
     * 数据回调类型，踢人
     */
    public final String CALL_BACK_ONKICK = "onKick";
    /**
     * 数据返回状态代码，500
     */
    public final String STATUS_500 = "500";
    /**
     * 数据返回状态代码，200
     */
    public final String STATUS_200 = "200";
    /**
     * 数据返回状态代码，501
     */
    public final String STATUS_501 = "501";
    /**
     * 心跳数据上报间隔，毫秒
     */
    public long mHeartBeatInterval = 5 * 1000;
    private final String TAG = getClass().getName();
    private Gson gson = new Gson();
    /**
     * Token from the latest handshake reply. It is null until then and is overwritten, possibly
     * with null, by every onHandShake reply; sendHeartBeat sends only while it is non-null.
     */
    private String DynamicToken = null;
    private AsyncHttpClient mAsyncHttpClient;
    /**
     * Current connection. It is replaced only after a new connect succeeds, and the old socket is
     * closed first.
     */
    public WebSocket mWebSocket = null;

    /**
     * Request templates serialized to JSON on each send, with their keys sent exactly as they
     * stand.
     */
    private HashMap<String, String> mHandshakeMap;
    /**
     * Dynamic-Token starts out null here and is refreshed from DynamicToken before every heartbeat
     * send.
     */
    private HashMap<String, String> mHeartBeatMap;

    private String url;

    /**
     * Both maps read User-Session from the cache only here, so a later session change is not
     * reflected in what is sent. The handshake's Dynamic-Token is always the empty string.
     */
    private BrijOneWebSocket() {
        mAsyncHttpClient = AsyncHttpClient.getDefaultInstance();

        mHandshakeMap = new HashMap<String, String>();
        mHandshakeMap.put("Client-Tpye", "app-client.android.websocket");
        mHandshakeMap.put("Protocol-Version", "BWSP/1.0");
        mHandshakeMap.put("Dynamic-Token", "");
        mHandshakeMap.put("Request-Type", "handshake");
        mHandshakeMap.put("User-Session", BrijOneCache.getInstance().getApplicationSession());
        mHandshakeMap.put("Data", "");

        mHeartBeatMap = new HashMap<String, String>();
        mHeartBeatMap.put("Client-Tpye", "app-client.android.websocket");
        mHeartBeatMap.put("Protocol-Version", "BWSP/1.0");
        mHeartBeatMap.put("Dynamic-Token", DynamicToken);
        mHeartBeatMap.put("Request-Type", "heart-beat");
        mHeartBeatMap.put("User-Session", BrijOneCache.getInstance().getApplicationSession());
        mHeartBeatMap.put("Data", "");

        /**
         * 拼接WebSocket请求连接地址
         */
        url = System.getProperty("erp.socket.url", "wss://api.erp-service.example/erp/BrijWebSocketServer/");
        // The session string is itself JSON, and its userId becomes the last path segment; for
        // example, userId 42 gives .../BrijWebSocketServer/42. A missing userId appends the text
        // null.
        Map<String,String> userInfor = BrijOneJsonUtil.json2Object(BrijOneCache.getInstance().getApplicationSession(), HashMap.class);
        url += userInfor.get("userId");
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized BrijOneWebSocket getInstance() {
        if (mBrijOneWebSocket == null) {
            mBrijOneWebSocket = new BrijOneWebSocket();
        }
        return mBrijOneWebSocket;
    }

    /**
     * 发送握手请求
     *
     * @param compelReconnect boolean参数，是否强制重新连接
     * @param callback        BrijOneWebSocketHandshakeCallback 接口，用于回调握手后的数据
     */
    public void sendHandShake(boolean compelReconnect,
                              final BrijOneWebSocketHandshakeCallback callback) {
        final String sendData = gson.toJson(mHandshakeMap);
        // Only an open socket is reused. A forced reconnect, no socket, or a closed socket takes
        // the connect branch, which calls back in here with compelReconnect false so that the
        // handshake is then sent on the new socket.
        if (!compelReconnect && mWebSocket != null && mWebSocket.isOpen()) {
            // Replaces the installed string handler, including any heartbeat handler, so heartbeat
            // replies that arrive later land here until sendHeartBeat installs its own handler
            // again.
            mWebSocket.setStringCallback(new WebSocket.StringCallback() {
                @Override
                public void onStringAvailable(String s) {

                    BrijOneWebsocketResponseJSON mBrijOneWebsocketResponseJSON = BrijOneJsonUtil.json2Object(s, BrijOneWebsocketResponseJSON.class);
                    if (STATUS_200.equals(mBrijOneWebsocketResponseJSON.getStatus())) {
                        if (CALL_BACK_HANDSHAKE.equals(mBrijOneWebsocketResponseJSON.getCallBack())) {
                            HashMap<String, String> dataMap = BrijOneJsonUtil.json2Object(mBrijOneWebsocketResponseJSON.getData(), HashMap.class);
                            // Stored even when null, so a reply without a token clears the
                            // previous one and neither callback fires. A heartbeat waiting on this
                            // handshake is then never sent.
                            DynamicToken = dataMap.get("DynamicToken");
                            if (DynamicToken != null) {
                                String HeartBeatInterval = dataMap.get("HeartBeatInterval");
                                // The server value is multiplied by 10, so "500" gives 5000. The
                                // result replaces mHeartBeatInterval before it is passed on.
                                mHeartBeatInterval = Long.parseLong(HeartBeatInterval) * 10;//设置心跳间隔
                                callback.onHeartBeatInterval(mHeartBeatInterval);
                                callback.onGetDynamicToken();
                            }
                            Log.i(TAG, "get a DynamicToken = " + (DynamicToken != null));
                        } else {
                            Log.e(TAG, "sendHandShake error," + s);
                        }
                    } else {
                        Log.e(TAG, "sendHandShake error," + s);
                    }

                }
            });
            mWebSocket.send(sendData);
        } else {
            mAsyncHttpClient.websocket(url, "protocol",
                    new AsyncHttpClient.WebSocketConnectCallback() {
                        @Override
                        public void onCompleted(Exception ex,
                                                WebSocket webSocket) {
                            // On connect failure only a log is written and the callback is never
                            // invoked, so a caller waiting for a token gets nothing.
                            if (ex != null) {
                                Log.e(TAG,"sendHandShake.onCompleted: ", ex);
                                return;
                            }
                            if (mWebSocket != null) {
                                // the socket that a forced reconnect replaces is closed first
                                mWebSocket.close();
                            }
                            mWebSocket = webSocket;
                            // Re-enters with compelReconnect false so the now-open socket takes
                            // the send branch.
                            sendHandShake(false, callback);
                        }
                    });
        }


    }

    /**
     * 发送心跳包
     *
     * @param compelReconnect boolean参数，是否强制重新连接
     * @param callback        BrijOneWebSocketHeartbeatCallback 接口，用于回调心跳后的数据
     */
    public void sendHeartBeat(boolean compelReconnect,
                              final BrijOneWebSocketHeartbeatCallback callback) {

        // Copies the current token into the template, because the map was filled while the token
        // was still null.
        mHeartBeatMap.put("Dynamic-Token", DynamicToken);
        final String sendData = gson.toJson(mHeartBeatMap);

        if(mWebSocket != null){

            Log.i(TAG,"sendHeartBeat: 111111=>" + mWebSocket.getSocket().isOpen());
            Log.i(TAG,"sendHeartBeat: 222222=>" + mWebSocket.isOpen());
            Log.i(TAG,"sendHeartBeat: 333333=>" + mWebSocket.getServer().isRunning());
        }

        // A heartbeat needs an open socket and a token. Otherwise a handshake runs first,
        // reconnecting if forced, and the heartbeat is retried from its onGetDynamicToken.
        if (!compelReconnect && mWebSocket != null && mWebSocket.isOpen()&& DynamicToken != null) {

            mWebSocket.setPongCallback(new WebSocket.PongCallback() {
                @Override
                public void onPongReceived(String s) {
                    Log.i(TAG,"PongCallback.onPongReceived: " + s);
                }
            });

            mWebSocket.setPingCallback(new WebSocket.PingCallback() {
                @Override
                public void onPingReceived(String s) {
                    Log.i(TAG,"PingCallback.onPingReceived: " + s);
                }
            });

            mWebSocket.setClosedCallback(new CompletedCallback(){
                @Override
                public void onCompleted(Exception ex) {
                    Log.e(TAG,"ClosedCallback.onCompleted: " ,ex);
                }
            });

            mWebSocket.setEndCallback(new CompletedCallback(){
                @Override
                public void onCompleted(Exception ex) {
                    Log.e(TAG,"EndCallback.onCompleted: " ,ex);

                }
            });

            mWebSocket.setDataCallback(new DataCallback(){
                @Override
                public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
                    Log.i(TAG,"onDataAvailable: " + byteBufferList);
                }
            });

            // Routes replies by CallBack: heartbeat and data replies both go to onGetData, a kick
            // goes to onGetKick, and anything else or any non-200 status is only logged.
            mWebSocket.setStringCallback(new WebSocket.StringCallback() {
                @Override
                public void onStringAvailable(String s) {
                    BrijOneWebsocketResponseJSON mBrijOneWebsocketResponseJSON = BrijOneJsonUtil.json2Object(s, BrijOneWebsocketResponseJSON.class);
                    if (STATUS_200.equals(mBrijOneWebsocketResponseJSON.getStatus())) {
                        if (CALL_BACK_HEARTBEAT.equals(mBrijOneWebsocketResponseJSON.getCallBack())) {
                            Log.i(TAG, "get onHeartBeat = " + mBrijOneWebsocketResponseJSON.getData());
                            callback.onGetData(mBrijOneWebsocketResponseJSON.getData());
                        } else if (CALL_BACK_ONDATA.equals(mBrijOneWebsocketResponseJSON.getCallBack())) {
                            Log.i(TAG, "get onData = " + mBrijOneWebsocketResponseJSON.getData());
                            callback.onGetData(mBrijOneWebsocketResponseJSON.getData());
                        } else if (CALL_BACK_ONKICK.equals(mBrijOneWebsocketResponseJSON.getCallBack())) {
                            Log.i(TAG, "get onKick = " + mBrijOneWebsocketResponseJSON.getData());
                            callback.onGetKick(mBrijOneWebsocketResponseJSON.getData());
                        } else {
                            Log.e(TAG, "sendHeartBeat error," + s);
                        }
                    } else {
                        Log.e(TAG, "sendHeartBeat error," + s);
                    }

                }
            });

            mWebSocket.send(sendData);

        } else {
            // The adapter passes the interval on to the caller and calls sendHeartBeat(false, ...)
            // once a token arrives. That call passes the check above as long as the socket has
            // stayed open.
            sendHandShake(compelReconnect,
                    new BrijOneWebSocketHandshakeCallback() {
                        @Override
                        public void onGetDynamicToken() {
                            sendHeartBeat(false, callback);
                        }

                        @Override
                        public void onHeartBeatInterval(long interval) {
                            callback.onHeartBeatInterval(interval);
                        }
                    });
        }

    }

}
