/*
 * Receives the heartbeat interval, heartbeat or data payloads, and kick payloads from heartbeat
 * replies.
 */
package cn.garnoza.b2b.erp2.net.socket;

/**
 * 心跳回调接口
 */

public interface BrijOneWebSocketHeartbeatCallback {
    void onHeartBeatInterval(long HeartBeatInterval);
    void onGetData(String Data);
    void onGetKick(String Data);

}
