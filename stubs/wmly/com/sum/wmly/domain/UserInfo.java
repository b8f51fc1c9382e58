/* Stand-in for the HuaYou channel SDK: the signed-in channel user. */
package com.sum.wmly.domain;

public class UserInfo {
    private String username;
    private String token;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
