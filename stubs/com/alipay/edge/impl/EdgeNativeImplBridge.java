// Stand-in for the security SDK's native engine (its library is absent): does each event's work with the JDK's crypto.
package com.alipay.edge.impl;

import com.alipay.edge.face.EdgeException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The engine's events, by the ids the modules send. A failure throws EdgeException (undeclared, as
 * from native code) with 101 for a bad argument, 102 for a key, alias, store or entry not found and
 * 103 for a failed crypto operation. Keys: by path, a DER file (PKCS#8 private key to sign, X.509
 * public key to verify); as bytes, the same DER; by alias, the Base64 AES key that
 * static_crypto_keys.properties on the class path holds. A store is a properties file of namespace=data.
 */
public final class EdgeNativeImplBridge {
    private static final String[] OTP_MACS = {"HmacSHA1", "HmacSHA256", "HmacSHA512"};
    private static final String[] SIGNATURES = {"SHA256withRSA", "SHA1withRSA"};

    public static Object scpInvokeEvent(int eventId, Object... args) {
        try {
            switch (eventId) {
                case -1904161268:
                    return 0;
                case -1572659691:
                    return otp((Integer) args[0], (byte[]) args[1], (String) args[2], (Long) args[3], (Integer) args[4], (Integer) args[5]);
                case -54889831:
                    return sign((Integer) args[0], key((String) args[1], (byte[]) args[2]), (byte[]) args[3], (Boolean) args[4]);
                case 1980121219:
                    return verify((Integer) args[0], key((String) args[1], (byte[]) args[2]), (byte[]) args[3], (byte[]) args[4]);
                case -637368573:
                    return crypt((Integer) args[0], (Integer) args[1], (Integer) args[2], (String) args[3], (byte[]) args[4]);
                case -924719318:
                    return entry(load(new FileInputStream((String) args[0])), (String) args[1]);
                default:
                    throw new EdgeException(101, "unknown event " + eventId);
            }
        } catch (EdgeException e) {
            throw EdgeNativeImplBridge.<RuntimeException>raise(e);
        } catch (IOException e) {
            throw EdgeNativeImplBridge.<RuntimeException>raise(new EdgeException(102, e.toString()));
        } catch (GeneralSecurityException e) {
            throw EdgeNativeImplBridge.<RuntimeException>raise(new EdgeException(103, e.toString()));
        } catch (RuntimeException e) {
            throw EdgeNativeImplBridge.<RuntimeException>raise(new EdgeException(101, e.toString()));
        }
    }

    /** HOTP (RFC 4226): HMAC of the moving factor (then param, if any), truncated at offset, or dynamically when it is out of range. */
    private static String otp(int mac, byte[] secret, String param, long movingFactor, int digits, int offset) throws GeneralSecurityException {
        Mac hmac = Mac.getInstance(OTP_MACS[mac]);
        hmac.init(new SecretKeySpec(secret, "RAW"));
        hmac.update(ByteBuffer.allocate(8).putLong(movingFactor).array());
        if (param != null) {
            hmac.update(param.getBytes(StandardCharsets.UTF_8));
        }
        byte[] hash = hmac.doFinal();
        int at = offset >= 0 && offset < hash.length - 4 ? offset : hash[hash.length - 1] & 0xf;
        long binary = ByteBuffer.wrap(hash, at, 4).getInt() & 0x7fffffffL;
        return String.format("%0" + digits + "d", binary % (long) Math.pow(10, digits));
    }

    private static byte[] key(String keyPath, byte[] keyBuff) throws IOException {
        return keyPath != null ? Files.readAllBytes(Paths.get(keyPath)) : keyBuff;
    }

    /** The string forms (asText) get the signature as Base64 text. */
    private static byte[] sign(int algorithm, byte[] key, byte[] data, boolean asText) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(SIGNATURES[algorithm]);
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        signature.update(data);
        return asText ? Base64.getEncoder().encode(signature.sign()) : signature.sign();
    }

    private static boolean verify(int algorithm, byte[] key, byte[] data, byte[] signed) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(SIGNATURES[algorithm]);
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
        signature.update(data);
        return signature.verify(signed);
    }

    /** Operation 2 encrypts, 1 decrypts; type 0 is AES/CBC with the IV before the ciphertext; mode 1 is Base64 text. */
    private static byte[] crypt(int operation, int type, int mode, String alias, byte[] data) throws GeneralSecurityException, IOException, EdgeException {
        if (type != 0 || (operation != 1 && operation != 2)) {
            throw new EdgeException(101, "operation " + operation + " type " + type);
        }
        SecretKeySpec key = new SecretKeySpec(Base64.getDecoder().decode(entry(load(EdgeNativeImplBridge.class.getResourceAsStream("/static_crypto_keys.properties")), alias)), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        if (operation == 2) {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] sealed = ByteBuffer.allocate(16 + cipher.getOutputSize(data.length)).put(cipher.getIV()).put(cipher.doFinal(data)).array();
            return mode == 1 ? Base64.getEncoder().encode(sealed) : sealed;
        }
        byte[] sealed = mode == 1 ? Base64.getDecoder().decode(data) : data;
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(sealed, 0, 16));
        return cipher.doFinal(sealed, 16, sealed.length - 16);
    }

    private static Properties load(InputStream in) throws IOException {
        try (InputStream stream = in) {
            Properties properties = new Properties();
            properties.load(stream);
            return properties;
        }
    }

    private static String entry(Properties properties, String name) throws EdgeException {
        String value = properties.getProperty(name);
        if (value == null) {
            throw new EdgeException(102, "no entry " + name);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T raise(Throwable e) throws T {
        throw (T) e;
    }
}
