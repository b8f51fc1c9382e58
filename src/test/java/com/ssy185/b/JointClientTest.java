/*
 * Checks the joint role report against local HTTP servers: a signed request that succeeds, a
 * server-side error code, and an incomplete configuration each give the expected result or error
 * code. The recorded request is taken apart to verify the signature and the copied fields.
 */
package com.ssy185.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.example.myapplication.TestSupport;
import com.sun.net.httpserver.HttpServer;
import com.velsator.gamesdk.huayou.YMHuaYouConfig;
import com.velsator.gamesdk.role.YMRoleInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class JointClientTest {

    private final YMRoleInfo role = new YMRoleInfo().setRoleId("r1").setRoleName("星辰剑客").setServerId("7");

    @Test
    public void signedReportAndServerAndConfigErrors() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<String>();
        HttpServer ok = TestSupport.answering("{\"code\":200,\"msg\":\"ok\"}", requests);
        YMHuaYouConfig config = new YMHuaYouConfig().setGameId("123").setJointBaseUrl(TestSupport.url(ok))
                .setMerchantCode("M1").setJointAppId("J1").setAppSecret("S1").setPublishFid("F1");
        // The call's result must equal the JSON the server answered.
        assertEquals("{\"code\":200,\"msg\":\"ok\"}", new a(config).g("u1", role));
        String request = requests.get(0);
        // No Authorization header is sent, which answering records as null.
        assertTrue(request, request.startsWith("POST /joint/role/report|null|"));
        JSONObject body = new JSONObject(request.substring(request.lastIndexOf('|') + 1));
        // The expected sign is the MD5 hex of merchant code, joint app id, user id, the body's own
        // timestamp and app secret joined by '#': with timestamp T it hashes M1#J1#u1#T#S1.
        assertEquals(TestSupport.md5("M1#J1#u1#" + body.getString("timestamp") + "#S1"), body.getString("sign"));
        assertEquals("F1", body.getString("publishFid"));
        assertEquals("7", body.getString("serverId"));
        ok.stop(0);

        HttpServer rejecting = TestSupport.answering("{\"code\":4001,\"msg\":\"bad sign\"}", requests);
        // The server's JSON code, 4001 here, is expected as the thrown error's code.
        assertErrorCode(4001, config.setJointBaseUrl(TestSupport.url(rejecting)));
        rejecting.stop(0);
        // A config with only a merchant code and a URL on port 1 expects code -3.
        assertErrorCode(-3, new YMHuaYouConfig().setJointBaseUrl("http://localhost:1/").setMerchantCode("M1"));
    }

    /**
     * Fails unless the call throws a.a_2 carrying exactly the given code.
     */
    private void assertErrorCode(int code, YMHuaYouConfig config) throws Exception {
        try {
            new a(config).g("u1", role);
            fail("no error");
        } catch (a.a_2 e) {
            assertEquals(code, e.a);
        }
    }
}
