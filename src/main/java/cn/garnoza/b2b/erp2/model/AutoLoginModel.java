/*
 * Binds the base model to the cas/autoLogin path under the API base URL.
 */
package cn.garnoza.b2b.erp2.model;

/**
 * 自动登录(POST userName, password, deviceToken)：data为Session的JSON字符串
 */
public class AutoLoginModel extends BrijOneBaseModel {

    public AutoLoginModel() {
        super("cas/autoLogin");
    }
}
