/*
 * Receives the heartbeat interval and then notice that a dynamic token was obtained.
 */
package cn.garnoza.b2b.erp2.net.socket;

/**
 *  握手回调接口
 */

public interface BrijOneWebSocketHandshakeCallback {

    void onGetDynamicToken();

    void onHeartBeatInterval(long HeartBeatInterval);

}
