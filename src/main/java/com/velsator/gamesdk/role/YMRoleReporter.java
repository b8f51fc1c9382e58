/*
 * Posts a role report to the business server on a new background thread. report hands the
 * application context and the role to ReportTask, whose run calls doReport and then the
 * customer-service check. doReport builds the endpoint from the session's business base URL,
 * serialises the role to JSON, posts it through postJson with the session token, and maps the
 * reply's code to one success or failure call on the callback given at construction.
 */
package com.velsator.gamesdk.role;

import android.content.Context;
import android.text.TextUtils;

import com.velsator.gamesdk.YMMCallback;
import com.velsator.gamesdk.internal.YMSdkSession;
import com.velsator.gamesdk.personal.YMCustomerServiceHelper;
import com.velsator.gamesdk.util.YMSdkLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 角色上报：在后台线程把角色信息 POST 到业务服务器，结果交给登录时的回调。
 */
public final class YMRoleReporter {

    /**
     * Relative path appended to the normalised base URL: a base of host/api#/pages becomes
     * host/api/ and the request goes to host/api/game-role/report.
     */
    private static final String REPORT_PATH = "game-role/report";

    /**
     * May be null; every use is guarded, so a reporter without a callback still posts and only
     * logs.
     */
    private final YMMCallback callback;

    public YMRoleReporter(YMMCallback callback) {
        this.callback = callback;
    }

    public void report(Context context, YMRoleInfo roleInfo) {
        // The thread keeps only the application context, so an activity passed in is not held
        // while the request runs.
        Context appContext = context.getApplicationContext();
        // Each call starts a thread of its own; reports made in quick succession are not queued or
        // merged.
        new Thread(new ReportTask(this, appContext, roleInfo), "YMRoleReporter").start();
    }

    /**
     * Catches its own errors and reports them as an upload failure, so the runnable always goes
     * on to the customer-service check.
     */
    void doReport(Context context, YMRoleInfo roleInfo) {
        try {
            YMSdkSession session = YMSdkSession.getInstance(context);
            String baseUrl = session.getBusinessBaseUrl();
            // A missing base URL ends in failure code -1 without any network call.
            if (TextUtils.isEmpty(baseUrl)) {
                uploadFailure(-1, "未配置 base_url");
                return;
            }
            // Everything from the first '#' onward is dropped, so a fragment page route in the
            // configured URL never reaches the API path.
            int hash = baseUrl.indexOf('#');
            if (hash >= 0) {
                baseUrl = baseUrl.substring(0, hash);
            }
            // The slash is added only when missing, so host/api and host/api/ both give
            // host/api/game-role/report.
            if (!baseUrl.endsWith("/")) {
                baseUrl = baseUrl + "/";
            }
            // Unset fields are null, and JSONObject.put with a null value leaves the key out, so
            // the body carries only the fields that were set.
            JSONObject role = new JSONObject();
            role.put("roleId", roleInfo.getRoleId());
            role.put("roleName", roleInfo.getRoleName());
            role.put("roleLevel", roleInfo.getRoleLevel());
            role.put("roleBalance", roleInfo.getRoleBalance());
            role.put("rolePower", roleInfo.getRolePower());
            role.put("vipLevel", roleInfo.getVipLevel());
            role.put("roleGender", roleInfo.getRoleGender());
            role.put("partyRoleId", roleInfo.getPartyRoleId());
            role.put("partyName", roleInfo.getPartyName());
            role.put("professionId", roleInfo.getProfessionId());
            role.put("profession", roleInfo.getProfession());
            role.put("friendList", roleInfo.getFriendList());
            role.put("serverId", roleInfo.getServerId());
            role.put("serverName", roleInfo.getServerName());
            // The token goes into the Authorization header unchanged; an empty token sends no
            // header.
            String body = postJson(baseUrl + REPORT_PATH, role.toString(), session.getToken());
            YMSdkLogger.d("角色上报返回：" + body);
            // A reply that is not a JSON object throws here and ends in the catch as failure -1.
            JSONObject result = new JSONObject(body);
            // A missing or non-numeric code becomes -1. Both 0 and 200 count as success; any other
            // code is passed to the failure callback together with msg, which defaults to 角色上报失败.
            int code = result.optInt("code", -1);
            if (code == 0 || code == 200) {
                if (callback != null) {
                    callback.onDataUploadSuccess(body);
                }
            } else {
                uploadFailure(code, result.optString("msg", "角色上报失败"));
            }
        } catch (Exception e) {
            YMSdkLogger.e("角色上报异常：" + e.getMessage());
            uploadFailure(-1, "角色上报异常：" + e.getMessage());
        }
    }

    private void uploadFailure(int code, String message) {
        if (callback != null) {
            callback.onDataUploadFailure(code, message);
        }
    }

    /**
     * POSTs a JSON body and returns the response body of any status; the token, when present, goes
     * in Authorization as it is.
     */
    public static String postJson(String url, String json, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // The connect and read waits each end after 15 seconds with an exception to the
            // caller.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            if (!TextUtils.isEmpty(authorization)) {
                connection.setRequestProperty("Authorization", authorization);
            }
            // The body has to be written before getResponseCode, because that call sends the
            // request and waits for the status.
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            // Non-2xx statuses read the error stream, so a 4xx or 5xx JSON body is still returned
            // rather than thrown. A null error stream yields an empty string.
            InputStream in = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                in.close();
            }
            // The whole buffer is decoded at once, so multibyte UTF-8 characters split across
            // 4096-byte chunks stay intact.
            return new String(buffer.toByteArray(), "UTF-8");
        } finally {
            // Runs on both return and exception, so the connection is released either way.
            connection.disconnect();
        }
    }

    /** 上报角色信息，上报完成后按条件展示联系客服入口。 */
    private static final class ReportTask implements Runnable {
        /**
         * Holds the reporter itself so that the callback given at construction is used on the
         * background thread.
         */
        final YMRoleReporter reporter;
        final Context appContext;
        final YMRoleInfo roleInfo;

        ReportTask(YMRoleReporter reporter, Context appContext, YMRoleInfo roleInfo) {
            this.reporter = reporter;
            this.appContext = appContext;
            this.roleInfo = roleInfo;
        }

        /**
         * doReport runs first and must return normally; if it throws, the customer service entry is
         * not shown.
         */
        @Override
        public void run() {
            reporter.doReport(appContext, roleInfo);
            // 上报完成后按条件展示联系客服入口
            YMCustomerServiceHelper.maybeShowOnRoleReport(appContext);
        }
    }
}
