package com.alipay.blueshield;

import android.content.Context;

/**
 * Signs and verifies data with a key that the security engine reads from a path or gets as bytes.
 */
public interface ISafeSignatureModule {

	int initialize(Context context);

	int finitialize();

	byte[] sign(int algorithm, String keyPath, byte[] data);

	boolean verify(int algorithm, String keyPath, byte[] data, byte[] signature);

	@Deprecated
	byte[] sign(int algorithm, byte[] keyBuff, byte[] data);

	@Deprecated
	boolean verify(int algorithm, byte[] keyBuff, byte[] data, byte[] signature);

	@Deprecated
	String signString(int algorithm, byte[] keyBuff, String content);

	String signString(int algorithm, String keyPath, String content);
}
