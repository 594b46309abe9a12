package cn.garnoza.b2b.erp2.net;

import java.util.Map;

/**
 * HTTP请求回调接口，在主线程回调
 */
public interface BrijOneHttpCallBack {

    /**
     * @param result the parsed reply; the model's data key holds the data in the shape its callers read
     */
    void brijOneHttpOnSuccess(String modelTag, Map result);

    /**
     * Called for no answer, an HTTP error or the server's error status, with a message.
     */
    void brijOneHttpOnFailure(String modelTag, String result);
}
