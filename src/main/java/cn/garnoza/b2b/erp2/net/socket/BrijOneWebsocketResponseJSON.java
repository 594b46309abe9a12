/*
 * Holds one server reply: which callback it answers, a status code string, and a Data string that
 * itself carries JSON, which BrijOneWebSocket parses again into a map for handshakes. Fields are
 * named exactly as the reply's JSON keys.
 */
package cn.garnoza.b2b.erp2.net.socket;

/**
 * Brij WebSocket，心跳返回数据模型
 */

public class BrijOneWebsocketResponseJSON {

    /**
     * CallBack : onHeartBeat
     * Status : 200
     * Data : {"HeartBeatInterval":"0","DynamicToken":""}
     */

    private String CallBack;
    private String Status;
    private String Data;

    public String getCallBack() {
        return CallBack;
    }

    public void setCallBack(String CallBack) {
        this.CallBack = CallBack;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String Status) {
        this.Status = Status;
    }

    public String getData() {
        return Data;
    }

    public void setData(String Data) {
        this.Data = Data;
    }

    /**
     * Mirrors the two keys found in a handshake reply's Data string, both kept as strings.
     */
    public class DataEntry {
        /**
         * HeartBeatInterval : 0
         * DynamicToken :
         */

        private String HeartBeatInterval;
        private String DynamicToken;

        public String getHeartBeatInterval() {
            return HeartBeatInterval;
        }

        public void setHeartBeatInterval(String HeartBeatInterval) {
            this.HeartBeatInterval = HeartBeatInterval;
        }

        public String getDynamicToken() {
            return DynamicToken;
        }

        public void setDynamicToken(String DynamicToken) {
            this.DynamicToken = DynamicToken;
        }
    }
}
