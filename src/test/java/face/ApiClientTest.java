/*
 * Sends an init request through ApiClient to a local VerifyServer and checks the signed protocol
 * that comes back. Before each test the server starts and ApiClient.serverUrl is pointed at it;
 * after the test it is stopped. init() sends the request and blocks on a latch until either
 * callback fires. The result goes in slot 0, or the error code, message and type go in slots 0 to
 * 2.
 */
package face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.network.ApiClient;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.config.Protocol;
import com.veldavan.face.network.APICallback;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import verifyserver.VerifyServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private VerifyServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and url() reports the address actually bound.
        server = VerifyServer.start(0);
        ApiClient.serverUrl = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Sends an init request and returns what reached the callback. */
    private static Object[] init(String certifyId) throws InterruptedException {
        final Object[] answer = new Object[3];
        final CountDownLatch done = new CountDownLatch(1);
        Map<String, Object> params = new HashMap<>();
        params.put("api", "init");
        params.put("certifyId", certifyId);
        ApiClient.getInstance().request(params, new APICallback() {
            @Override
            public void onSuccess(Object result) {
                answer[0] = result;
                done.countDown();
            }

            @Override
            public void onError(String code, String msg, String type) {
                answer[0] = code;
                answer[1] = msg;
                answer[2] = type;
                done.countDown();
            }
        });
        // If neither callback fires within 20 seconds, the test fails here instead of returning an
        // empty answer.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return answer;
    }

    @Test
    public void initOpensASessionWithAProtocolSignedForTheCertifyId() throws Exception {
        // The cast assumes the success path. An error would leave a String code in slot 0, and the
        // cast would then throw.
        JSONObject answer = (JSONObject) init("demo-certify-id")[0];
        Protocol protocol = JSON.parseObject(answer.getString("protocol"), Protocol.class);
        // The protocol is parsed against the same certify id that the request sent, and isValid
        // then reports on that parse.
        protocol.parse("demo-certify-id");
        assertTrue(protocol.isValid());
        assertEquals("", protocol.parseExtParams(answer.getString("extParams")));
        // The OSS key and the endpoint must match what the server recorded for this session, which
        // ties the protocol to this session.
        assertEquals(server.session("demo-certify-id").oss.getString("AccessKeyId"),
                protocol.protocolContent.dtOSSConfig.AccessKeyId);
        assertEquals(server.url(), protocol.protocolContent.dtOSSConfig.OssEndPoint);
    }
}
