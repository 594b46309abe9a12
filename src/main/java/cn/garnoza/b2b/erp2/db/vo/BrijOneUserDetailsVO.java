/*
 * Read-only holder of a username and a password; it has no setters.
 */
package cn.garnoza.b2b.erp2.db.vo;

/**
 * 登录Session中的用户信息
 */
public class BrijOneUserDetailsVO {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
