/*
 * Checks how Protocol accepts a signed response. The helper wraps a content string with an MD5
 * signature over the content plus a certify id, deserializes it with fastjson and calls parse. The
 * tests then read isValid, the ext-params handling of the client config and the order in which
 * flow steps are handed out.
 */
package face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.AndroidDocConfig;
import com.veldavan.face.config.Protocol;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private static final String CONTENT = "{\"token\":\"t1\",\"androidClientConfig\":{\"coll\":{\"retry\":3}}}";

    /**
     * signedFor is the id the signature covers and certifyId is the one parse is given;
     * toJSONString embeds the content in the outer JSON as an escaped string field.
     */
    private static Protocol parsed(String content, String signedFor, String certifyId) {
        String json = "{\"content\":" + JSON.toJSONString(content) + ",\"sign\":\"" + Protocol.md5Hex(content + signedFor) + "\"}";
        Protocol protocol = JSON.parseObject(json, Protocol.class);
        protocol.parse(certifyId);
        return protocol;
    }

    @Test
    public void validOnlyWhenSignedForTheCertifyIdWithTokenAndKnownSteps() {
        Protocol ok = parsed(CONTENT, "c1", "c1");
        assertTrue(ok.isValid());
        assertEquals(3, ok.protocolContent.androidClientConfig.getColl().retry);

        Protocol tampered = parsed(CONTENT, "c1", "c1");
        // The sign field still holds the digest of the old content, so re-parsing with the changed
        // token has to fail the check.
        tampered.content = CONTENT.replace("t1", "t2");
        tampered.parse("c1");
        assertFalse("content changed after signing", tampered.isValid());
        assertFalse("no session token", parsed("{\"androidClientConfig\":{}}", "c1", "c1").isValid());
        // flows names docConfig, but no docConfig object is present, so the test expects isValid
        // to be false.
        assertFalse("step without its config", parsed("{\"token\":\"t\",\"androidClientConfig\":{},\"flows\":[\"androidClientConfig\",\"docConfig\"]}", "c1", "c1").isValid());
    }

    @Test
    public void extParamsGoIntoTheClientConfig() {
        Protocol protocol = parsed(CONTENT, "c1", "c1");
        // An empty string comes back with no message. A JSON object also returns an empty string,
        // and it is stored both parsed and as its raw text.
        assertEquals("", protocol.parseExtParams(""));
        assertEquals("", protocol.parseExtParams("{\"LOG_UPLOAD\":1}"));
        AndroidClientConfig client = protocol.protocolContent.androidClientConfig;
        assertEquals(1, (int) client.clientExtParams.getInteger("LOG_UPLOAD"));
        assertEquals("{\"LOG_UPLOAD\":1}", client.clientExtParamStr);
        // Unparseable input returns a message instead of throwing.
        assertTrue(protocol.parseExtParams("[1,").startsWith("extParams is no JSON object"));
        assertEquals("no androidClientConfig for extParams",
                parsed("{\"token\":\"t\",\"docConfig\":{}}", "c1", "c1").parseExtParams("{}"));
    }

    @Test
    public void stepsRunInFlowOrder() {
        // flows lists docConfig before androidClientConfig, the reverse of the key order, so the
        // step order comes from flows.
        Protocol protocol = parsed("{\"token\":\"t\",\"androidClientConfig\":{},\"docConfig\":{},\"flows\":[\"docConfig\",\"androidClientConfig\"]}", "c1", "c1");
        assertTrue(protocol.isValid());
        assertTrue(protocol.protocolContent.hasMultiProtocol());
        // The current step starts at the first flow entry. getNextProtocol advances and returns
        // the step it moved to, and the current name follows it; past the last entry there is no
        // next step and null is returned.
        assertTrue(protocol.protocolContent.getCurrentProtocol() instanceof AndroidDocConfig);
        assertTrue(protocol.protocolContent.hasNextProtocol());
        assertSame(protocol.protocolContent.androidClientConfig, protocol.protocolContent.getNextProtocol());
        assertEquals("androidClientConfig", protocol.protocolContent.getCurrentProtocolName());
        assertFalse(protocol.protocolContent.hasNextProtocol());
        assertNull(protocol.protocolContent.getNextProtocol());
    }
}
