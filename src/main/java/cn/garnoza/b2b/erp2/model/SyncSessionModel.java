/*
 * Binds the base model to the cas/session path, keeping data as sent.
 */
package cn.garnoza.b2b.erp2.model;

/**
 * 同步当前用户的Session：data为Session的JSON字符串
 */
public class SyncSessionModel extends BrijOneBaseModel {

    public SyncSessionModel() {
        super("cas/session");
    }
}
