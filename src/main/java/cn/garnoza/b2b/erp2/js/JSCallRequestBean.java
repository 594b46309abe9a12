/*
 * Read-only holder for every field a bridge request may carry, all as strings. Each handler reads
 * only the fields it needs.
 */
package cn.garnoza.b2b.erp2.js;

/**
 * 页面经JS桥传来的请求，data与where为JSON字符串
 */
public class JSCallRequestBean {

    /**
     * With no setters, the fields are filled by reflection during parsing. Any field the request
     * omits stays null, so readers must allow for null.
     */
    private String data;
    private String type;
    private String url;
    private String where;
    private String key;
    private String scope;
    private String value;
    private String msg;
    private String bizId;
    private String bizType;
    private String title;
    private String complete;
    private String cancel;
    private String other;
    private String show;

    public String getData() {
        return data;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getWhere() {
        return where;
    }

    public String getKey() {
        return key;
    }

    public String getScope() {
        return scope;
    }

    public String getValue() {
        return value;
    }

    public String getMsg() {
        return msg;
    }

    public String getBizId() {
        return bizId;
    }

    public String getBizType() {
        return bizType;
    }

    public String getTitle() {
        return title;
    }

    public String getComplete() {
        return complete;
    }

    public String getCancel() {
        return cancel;
    }

    public String getOther() {
        return other;
    }

    public String getShow() {
        return show;
    }
}
