/*
 * Robolectric tests for the security modules: OTP generation, RSA signing, static encryption and
 * the static store, each run against files in the app's files directory. The last test checks the
 * failure path: a failing call returns null or false, logs a message with its error code and
 * writes a report line. A successful call writes nothing under StatsReporter. assertLogged reads
 * and then clears the shadow log, so each check sees only what the calls since the previous check
 * wrote.
 */
package com.alipay.blueshield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SecurityModulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Payload that is signed and encrypted below; the signature test changes its last digit to get
     * data that must not verify.
     */
    private final byte[] data = "order 42".getBytes(StandardCharsets.UTF_8);

    @Test
    public void otpIsTheSameForOneMovingFactorAndDiffersForTheNext() {
        ISafeOtpModule otp = new SafeOtpModule();
        // initialize must return 0 before the module is used.
        assertEquals(0, otp.initialize(context));
        byte[] secret = "12345678901234567890".getBytes(StandardCharsets.UTF_8);
        // RFC 4226 test values for counters 1 and 2
        assertEquals("287082", otp.getOtpCommonWithSecret(0, secret, null, 1, 6, -1));
        assertEquals("287082", otp.getOtpCommonWithSecret(0, secret, null, 1, 6, -1));
        assertEquals("359152", otp.getOtpCommonWithSecret(0, secret, null, 2, 6, -1));
        // The seed-and-question variant gives 8 digits when asked for 8, and a different code for
        // the next moving factor.
        String byValue = otp.getOtpCommon(1, "seed", "question", 1, 8, -1);
        assertEquals(8, byValue.length());
        assertNotEquals(byValue, otp.getOtpCommon(1, "seed", "question", 2, 8, -1));
    }

    @Test
    public void signatureVerifiesForItsDataOnly() throws Exception {
        // A fresh RSA key pair stored as encoded bytes in files; sign and verify take either a
        // file path or the raw key bytes.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        File privateKey = write("sign.key", pair.getPrivate().getEncoded());
        File publicKey = write("sign.pub", pair.getPublic().getEncoded());
        ISafeSignatureModule signer = new SafeSignatureModule();
        byte[] signature = signer.sign(0, privateKey.getPath(), data);
        assertTrue(signer.verify(0, publicKey.getPath(), data, signature));
        // Changing one character of the data must make the same signature fail.
        assertFalse(signer.verify(0, publicKey.getPath(), "order 43".getBytes(StandardCharsets.UTF_8), signature));
        assertTrue(signer.verify(0, pair.getPublic().getEncoded(), data, signer.sign(0, pair.getPrivate().getEncoded(), data)));
        // signString returns the signature as Base64 text, which decodes to a signature that
        // verify accepts.
        String text = signer.signString(0, privateKey.getPath(), "order 42");
        assertTrue(signer.verify(0, publicKey.getPath(), data, Base64.getDecoder().decode(text)));
    }

    @Test
    public void decryptGivesBackWhatEncryptSealed() {
        IStaticCryptoModule crypto = new StaticCryptoModule();
        assertEquals(0, crypto.initialize(context));
        byte[] sealed = crypto.encrypt(0, "demo", data, null);
        // ISO-8859-1 maps each byte to one char, so this checks that the plaintext bytes appear
        // nowhere in the sealed output.
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("order 42"));
        assertArrayEquals(data, crypto.decrypt(0, "demo", sealed, null));
        // The Base64 and string variants must round-trip the same way under the same key name.
        assertArrayEquals(data, crypto.decryptBase64(0, "demo", crypto.encryptBase64(0, "demo", data, null), null));
        String text = crypto.encryptStringBase64(0, "demo", "hello", null);
        assertEquals("hello", crypto.decryptStringBase64(0, "demo", text, null));
    }

    @Test
    public void customDataIsWhatTheStoreHoldsForTheNamespace() throws Exception {
        // The store file is a properties file; its path goes where getCustomData takes its
        // namespace, and each key maps to its value.
        File storeFile = write("store.properties", "greeting=hello\nother=bye\n".getBytes(StandardCharsets.UTF_8));
        IStaticStoreModule store = new StaticStoreModule();
        assertEquals(0, store.initialize(context));
        assertEquals("hello", store.getCustomData(storeFile.getPath(), "greeting"));
        assertEquals("bye", store.getCustomData(storeFile.getPath(), "other"));
    }

    @Test
    public void failedCallsAreLoggedAndReportedWithTheirCodeAndSuccessfulOnesAreNotReported() throws Exception {
        IStaticStoreModule store = new StaticStoreModule();
        store.initialize(context);
        File storeFile = write("store.properties", "greeting=hello\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("hello", store.getCustomData(storeFile.getPath(), "greeting"));
        // A successful call writes nothing under the StatsReporter tag.
        assertTrue(ShadowLog.getLogsForTag("StatsReporter").isEmpty());

        // A missing store file gives null with code 102 and a report line carrying error and
        // switch; an absent key also gives null.
        assertNull(store.getCustomData(new File(context.getFilesDir(), "missing").getPath(), "greeting"));
        assertLogged("get static store fail:102", "StaticStoreModule.getCustomData status 0 {", "error=102, switch=1}");
        assertNull(store.getCustomData(storeFile.getPath(), "absent"));

        ISafeOtpModule otp = new SafeOtpModule();
        otp.initialize(context);
        // A first argument of 9 makes the OTP call fail with 101.
        assertNull(otp.getOtpCommonWithSecret(9, new byte[20], null, 1, 6, -1));
        assertLogged("Get Common OTP  fail: error code 101", "SafeOtpModule.getOtpCommon status 0 {", "error=101}");

        ISafeSignatureModule signer = new SafeSignatureModule();
        // A missing key file fails signing with 102; a two-byte public key fails verification with
        // 103.
        assertNull(signer.sign(0, "/no/such/key", data));
        assertLogged("Do sigantrue fail:102", "SafeSignatureModule.sign status 0 {", "error=102}");
        assertFalse(signer.verify(0, new byte[] {1, 2}, data, new byte[16]));
        assertLogged("Verify sigantrue fail:103", "SafeSignatureModule.verify status 0 {", "error=103}");

        IStaticCryptoModule crypto = new StaticCryptoModule();
        crypto.initialize(context);
        // An unknown key name fails with 102, and 17 bytes that do not decrypt under demo fail
        // with 103.
        assertNull(crypto.decryptStringBase64(0, "unknown", "AAAA", null));
        assertLogged("Static crypto fail: error code 102", "StaticCryptoModule.decryptStringBase64 status 0 {", "error=102, switch=1}");
        assertNull(crypto.decrypt(0, "demo", new byte[17], null));
        assertLogged("Static crypto fail:103", "StaticCryptoModule.decrypt status 0 {", "error=103, switch=1}");
    }

    /**
     * Writes the bytes to a file in the app's files directory, replacing any earlier file of the
     * same name.
     */
    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Each text appears in the log since the last check. */
    private static void assertLogged(String... texts) {
        // Each log message is joined with its throwable's message, if any, so texts carried by an
        // exception also match.
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            log.append(item.msg).append(item.throwable == null ? "" : " " + item.throwable.getMessage()).append('\n');
        }
        for (String text : texts) assertTrue(log + " lacks " + text, log.toString().contains(text));
        // Clearing the log makes the next check see only new lines.
        ShadowLog.clear();
    }
}
