/*
 * Reports a game role to the joint-operation server in one synchronous round trip on the calling
 * thread. It checks that the joint settings exist, signs the request and posts it as JSON. A reply
 * whose code is not a success code is turned into an a_2 exception. The config given to the
 * constructor supplies every merchant and app field.
 */
package com.ssy185.b;

import android.text.TextUtils;

import com.velsator.gamesdk.huayou.YMHuaYouConfig;
import com.velsator.gamesdk.huayou.YMHuaYouSdkManager;
import com.velsator.gamesdk.role.YMRoleInfo;
import com.velsator.gamesdk.role.YMRoleReporter;

import org.json.JSONObject;

/**
 * 联运角色上报：把角色信息连同商户号、联运应用与签名 POST 到联运服务器。
 */
public final class a {

    /**
     * Read on each g call, so later changes to the config object are picked up.
     */
    private final YMHuaYouConfig b;

    public a(YMHuaYouConfig config) {
        this.b = config;
    }

    /**
     * Returns the response body on code 0 or 200. Throws a_2 with the server's code otherwise, and
     * with -3 when the joint parameters are not configured.
     */
    public String g(String uid, YMRoleInfo role) throws Exception {
        if (!b.isJointConfigured()) {
            throw new a_2(-3, "联运参数未配置：joint_base_url、merchant_code、joint_app_id、joint_app_secret 必填");
        }
        // Whole seconds: 12345678 ms becomes "12345". The same string is both signed and sent, so
        // the two always match.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        // The sign is the MD5 of merchant code, joint app id, uid, timestamp and app secret joined
        // by '#'. The secret itself is never put in the body.
        String sign = YMHuaYouSdkManager.md5(b.getMerchantCode() + "#" + b.getJointAppId() + "#" + uid
                + "#" + timestamp + "#" + b.getAppSecret());
        JSONObject body = new JSONObject();
        body.put("merchantCode", b.getMerchantCode());
        body.put("appId", b.getJointAppId());
        body.put("publishFid", b.getPublishFid());
        body.put("platform", b.getPlatform());
        body.put("gameId", b.getGameId());
        body.put("uid", uid);
        body.put("roleId", role.getRoleId());
        body.put("roleName", role.getRoleName());
        body.put("roleLevel", role.getRoleLevel());
        body.put("serverId", role.getServerId());
        body.put("serverName", role.getServerName());
        body.put("timestamp", timestamp);
        body.put("sign", sign);
        String baseUrl = b.getJointBaseUrl();
        // Exactly one slash joins the base and the path, so a base of "x" or "x/" both give
        // "x/joint/role/report".
        String url = (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + "joint/role/report";
        String response = YMRoleReporter.postJson(url, body.toString(), null);
        // A null or empty reply is read as {}. That has no code, so optInt yields -1 and the call
        // throws with the default message.
        JSONObject result = new JSONObject(TextUtils.isEmpty(response) ? "{}" : response);
        int code = result.optInt("code", -1);
        if (code != 0 && code != 200) {
            throw new a_2(code, result.optString("msg", "联运角色上报失败"));
        }
        return response;
    }

    /** 联运上报失败，a 为错误码。 */
    public static class a_2 extends Exception {
        /**
         * The server's code, -1 when the reply had none, or -3 when the joint settings are
         * missing.
         */
        public final int a;

        a_2(int code, String message) {
            super(message);
            this.a = code;
        }
    }
}
