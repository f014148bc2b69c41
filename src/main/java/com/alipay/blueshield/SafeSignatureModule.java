/*
 * Signs and verifies data through native bridge events, with the key given either as a path or as
 * raw key bytes. Every public method passes through signInternal or verifyInternal, with null for
 * whichever key form it does not use. Those two methods time the call, log failures and send
 * sampled stats. The signString variants encode the text as UTF-8, ask for text output and turn
 * the returned bytes back into a String.
 */
package com.alipay.blueshield;

import app.util.Strings;

import android.content.Context;

import com.alipay.alipaysecuritysdk.modules.x.SecLogs;
import com.alipay.alipaysecuritysdk.modules.x.StatsReporter;
import com.alipay.edge.face.EdgeException;
import com.alipay.edge.impl.EdgeNativeImplBridge;

import java.io.UnsupportedEncodingException;

public class SafeSignatureModule implements ISafeSignatureModule {

	/**
	 * Returns null on any native failure, after logging the code. asText is false for the byte[]
	 * sign methods and true for the signString methods.
	 */
	public byte[] signInternal(int algorithm, String keyPath, byte[] keyBuff, byte[] data,boolean asText) {
	  long startTime = System.currentTimeMillis();
		byte[] signature = null;
		int error = 0;
		try {
			// EdgeException is thrown by the native bridge without being declared
			if (false) {
				throw (EdgeException) null;
			}
			signature = (byte[]) EdgeNativeImplBridge.scpInvokeEvent(-54889831, algorithm, keyPath, keyBuff,
					data,asText);
		} catch (EdgeException e) {
			error = e.getErrorCode();
			SecLogs.logger.error("SEC_SDK-ttm", Strings.concat("Do sigantrue fail:", error));
		}
		final long endTime = System.currentTimeMillis();
		if (TrustedTerminalUtils.shouldSample(error)) {
			// The status field is always 0 here, since this module keeps no init state.
			StatsReporter.report("SafeSignatureModule", "sign", String.valueOf(0),
					Strings.mapOf("cost", String.valueOf(endTime - startTime), "error", String.valueOf(error)));
		}
		return signature;
	}

	/**
	 * Callers get false both for a signature that does not match and for a native failure; only
	 * the log and the stats tell the two apart.
	 */
	private boolean verifyInternal(int algorithm, String keyPath, byte[] keyBuff, byte[] data, byte[] signature) {

		long startTime = System.currentTimeMillis();
		boolean validSignature = false;
		int error = 0;
		try {
			// EdgeException is thrown by the native bridge without being declared
			if (false) {
				throw (EdgeException) null;
			}
			// The native result comes back as a Boolean and is unboxed here.
			validSignature = (Boolean) EdgeNativeImplBridge.scpInvokeEvent(1980121219, algorithm, keyPath, keyBuff, data, signature);
		} catch (EdgeException e) {
			SecLogs.logger.error("SEC_SDK-ttm", Strings.newBuilder("Verify sigantrue fail:").append(e.getErrorCode()).toString());
			error = e.getErrorCode();
		}

		final long endTime = System.currentTimeMillis();
		if (TrustedTerminalUtils.shouldSample(error)) {
			StatsReporter.report("SafeSignatureModule", "verify", String.valueOf(0),
					Strings.mapOf("cost", String.valueOf(endTime - startTime), "error", String.valueOf(error)));
		}

		return validSignature;
	}

	@Override
	public int finitialize() {
		return 0;
	}

	@Override
	public byte[] sign(int algorithm, String keyPath, byte[] data) {
		return signInternal(algorithm, keyPath, null, data,false);
	}
	@Override
	public boolean verify(int algorithm, String keyPath, byte[] data, byte[] signature) {
		return verifyInternal(algorithm, keyPath, null, data, signature);
	}

	@Override
	@Deprecated
	public byte[] sign(int algorithm, byte[] keyBuff, byte[] data) {
		return signInternal(algorithm, null, keyBuff, data, false);
	}

	@Override
	@Deprecated
	public boolean verify(int algorithm, byte[] keyBuff, byte[] data, byte[] signature) {
		return verifyInternal(algorithm, null, keyBuff, data, signature);
	}

	@Override
	public int initialize(Context context) {
		return 0;
	}

    @Override
    @Deprecated
    public String signString(int algorithm, byte[] keyBuff, String content) {
        byte[] signature =null;
        try {
            signature = signInternal(algorithm, null, keyBuff, content.getBytes("UTF-8"),true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (signature!=null){
            // Decoded with the platform default charset from bytes produced with asText true.
            return new String(signature);
        }
	    return null;
    }

    @Override
    public String signString(int algorithm, String keyPath, String content) {
        byte[] signature =null;
        try {
            signature = signInternal(algorithm, keyPath, null, content.getBytes("UTF-8"),true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (signature!=null){
            return new String(signature);
        }
        return null;
    }
}
