package com.alipay.blueshield;

import android.content.Context;

/**
 * Encrypts and decrypts with the security engine's key of an alias, on raw bytes or as Base64.
 */
public interface IStaticCryptoModule {

	int initialize(Context context);

	int finitialize();

	byte[] encrypt(int type, String alias, byte[] origin, String extra);

	byte[] decrypt(int type, String alias, byte[] encrypted, String extra);

	byte[] encryptBase64(int type, String alias, byte[] origin, String extra);

	byte[] decryptBase64(int type, String alias, byte[] encryptedBase64, String extra);

	String encryptStringBase64(int type, String alias, String inputText, String extra);

	String decryptStringBase64(int type, String alias, String encryptedBase64, String extra);
}
