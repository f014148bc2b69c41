package com.alipay.blueshield;

import android.content.Context;

/**
 * One-time passwords from the security engine, by a text value or by raw secret bytes, for a
 * moving factor and a digit count.
 */
public interface ISafeOtpModule {

	int initialize(Context context);

	int finitialize();

	String getOtpCommon(int algorithm, String value, String param, long movingFactor, int codeDigits, int truncationOffset);

	String getOtpCommonWithSecret(int algorithm, byte[] secret, String param, long movingFactor, int codeDigits, int truncationOffset);
}
