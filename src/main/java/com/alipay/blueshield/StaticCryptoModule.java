/*
 * Encrypts and decrypts data with a key named by an alias, all through one native event. The six
 * public methods differ in direction, in whether they send mode 1 (the Base64 variants) or mode 0,
 * and in whether String input is turned into UTF-8 bytes. Each then times the call, logs an
 * EdgeException and sends sampled stats tagged with cryptoSwitch. initialize reads cryptoSwitch
 * from global config; before it runs, the stats report 0. doEncrypt and doDecrypt only fix the
 * operation code before doTrustedStaticCrypto makes the call.
 */
package com.alipay.blueshield;

import app.util.Strings;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.modules.x.SecLogs;
import com.alipay.alipaysecuritysdk.modules.x.StatsReporter;
import com.alipay.edge.face.EdgeException;
import com.alipay.edge.impl.EdgeNativeImplBridge;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class StaticCryptoModule implements IStaticCryptoModule {

	/**
	 * 配置开关
	 */
	private int cryptoSwitch = 0;

	private Context context;

	@Override
	public int initialize(Context context) {
		this.context = context;

		String cryptoSwitchStr = GlobalConfig.getGlobalSwitch("edge_security_guard_crypto_switch");
		try {
			// Integer.parseInt throws on null or on text such as "on", and the catch then falls
			// back to 0; a setting of "1" gives 1.
			cryptoSwitch = Integer.parseInt(cryptoSwitchStr);
		} catch (Throwable e) {
			cryptoSwitch = 0;
		}
		// Returns 0 whether or not the switch parsed.
		return 0;
	}

	@Override
	public int finitialize() {
		return 0;
	}

	@Override
	public byte[] encrypt(int type, String alias, byte[] origin,String extra) {
		long startTime = System.currentTimeMillis();
		byte[] encrypted = null;
		int error = 0;
		try {
			// Passes mode 0 here; encryptBase64 passes 1 for the same operation.
			encrypted = doEncrypt(type, 0, alias, origin,extra);
		} catch (EdgeException e) {
			error = e.getErrorCode();
			SecLogs.logger.error("SEC_SDK-ttm", Strings.newBuilder("Static crypto fail:").append(e.getErrorCode())
					.toString());
		}
		long endTime = System.currentTimeMillis();

		if (TrustedTerminalUtils.shouldSample(error)) {
			HashMap<String, String> params = Strings.mapOf("cost", String.valueOf(endTime - startTime), "error",
					String.valueOf(error));
			// Adds the switch value to the shared cost and error map, so each report shows which
			// configuration was active.
			params.put("switch", String.valueOf(cryptoSwitch));
			StatsReporter.report("StaticCryptoModule", "encrypt", String.valueOf(0), params);
		}
		return encrypted;
	}

	@Override
	public byte[] decrypt(int type, String alias, byte[] encrypted,String extra) {
		long startTime = System.currentTimeMillis();
		byte[] origin = null;
		int error = 0;
		try {
			// Same steps as encrypt, but goes through doDecrypt, which sends operation 1.
			origin = doDecrypt(type, 0, alias, encrypted,extra);
		} catch (EdgeException e) {
			error = e.getErrorCode();
			SecLogs.logger.error("SEC_SDK-ttm", Strings.newBuilder("Static crypto fail:").append(e.getErrorCode())
					.toString());
		}
		long endTime = System.currentTimeMillis();

		if (TrustedTerminalUtils.shouldSample(error)) {
			HashMap<String, String> params = Strings.mapOf("cost", String.valueOf(endTime - startTime), "error",
					String.valueOf(error));
			params.put("switch", String.valueOf(cryptoSwitch));
			StatsReporter.report("StaticCryptoModule", "decrypt", String.valueOf(0), params);
		}
		return origin;
	}

	@Override
	public byte[] encryptBase64(int type, String alias, byte[] origin,String extra) {
		long startTime = System.currentTimeMillis();
		byte[] encrypted = null;
		int error = 0;
		try {
			// Mode 1 is what separates this from encrypt.
			encrypted = doEncrypt(type, 1, alias, origin,extra);
		} catch (EdgeException e) {
			error = e.getErrorCode();
			SecLogs.logger.error("SEC_SDK-ttm", Strings.newBuilder("Static crypto fail:").append(e.getErrorCode())
					.toString());
		}
		long endTime = System.currentTimeMillis();

		if (TrustedTerminalUtils.shouldSample(error)) {
			HashMap<String, String> params = Strings.mapOf("cost", String.valueOf(endTime - startTime), "error",
					String.valueOf(error));
			params.put("switch", String.valueOf(cryptoSwitch));
			StatsReporter.report("StaticCryptoModule", "encryptBase64", String.valueOf(0), params);
		}
		return encrypted;
	}

	@Override
	public byte[] decryptBase64(int type, String alias, byte[] encryptedBase64,String extra) {
		long startTime = System.currentTimeMillis();
		byte[] origin = null;
		int error = 0;
		try {
			origin = doDecrypt(type, 1, alias, encryptedBase64,extra);
		} catch (EdgeException e) {
			error = e.getErrorCode();
			SecLogs.logger.error("SEC_SDK-ttm", Strings.newBuilder("Static crypto fail:").append(e.getErrorCode())
					.toString());
		}
		long endTime = System.currentTimeMillis();

		if (TrustedTerminalUtils.shouldSample(error)) {
			HashMap<String, String> params = Strings.mapOf("cost", String.valueOf(endTime - startTime), "error",
					String.valueOf(error));
			params.put("switch", String.valueOf(cryptoSwitch));
			StatsReporter.report("StaticCryptoModule", "decryptBase64", String.valueOf(0), params);
		}
		return origin;
	}

	@Override
	public String encryptStringBase64(int type, String alias, String inputText,String extra) {
		long startTime = System.currentTimeMillis();
		byte[] encrypted = null;
		String output = null;
		int error = 0;
		try {
			// A null inputText throws NullPointerException, which is not caught. The result bytes
			// are turned into a String with the platform default charset.
			encrypted = doEncrypt(type, 1, alias, inputText.getBytes("UTF-8"),extra);
			if (encrypted != null) {
				output = new String(encrypted);
			}
		} catch (EdgeException e) {
			error = e.getErrorCode();
			SecLogs.logger.error("SEC_SDK-ttm", Strings.newBuilder("Static crypto fail:").append(e.getErrorCode())
					.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// The stats report 301 when the UTF-8 encode fails.
			error = 301;
		}

		long endTime = System.currentTimeMillis();

		if (TrustedTerminalUtils.shouldSample(error)) {
			HashMap<String, String> params = Strings.mapOf("cost", String.valueOf(endTime - startTime), "error",
					String.valueOf(error));
			params.put("switch", String.valueOf(cryptoSwitch));
			StatsReporter.report("StaticCryptoModule", "encryptStringBase64", String.valueOf(0), params);
		}
		return output;
	}

	@Override
	public String decryptStringBase64(int type, String alias, String encryptedBase64,String extra) {
		long startTime = System.currentTimeMillis();
		byte[] origin = null;
		String output = null;
		int error = 0;
		try {
			// The Base64 text is sent as UTF-8 bytes with mode 1, as in decryptBase64.
			origin = doDecrypt(type, 1, alias, encryptedBase64.getBytes("UTF-8"),extra);
			if (origin != null) {
				output = new String(origin);
			}
		} catch (EdgeException e) {
			error = e.getErrorCode();
			SecLogs.logger.error("SEC_SDK-ttm", Strings.newBuilder("Static crypto fail:").append(e.getErrorCode())
					.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			error = 301;
		}
		long endTime = System.currentTimeMillis();

		if (TrustedTerminalUtils.shouldSample(error)) {
			HashMap<String, String> params = Strings.mapOf("cost", String.valueOf(endTime - startTime), "error",
					String.valueOf(error));
			params.put("switch", String.valueOf(cryptoSwitch));
			StatsReporter.report("StaticCryptoModule", "decryptStringBase64", String.valueOf(0), params);
		}
		return output;
	}

	/**
	 * Sends operation 2; doDecrypt sends 1 with the same other arguments.
	 */
	private byte[] doEncrypt(int type, int mode, String keyAlias, byte[] origin,String extra) throws EdgeException {
		return doTrustedStaticCrypto(2, type, mode, keyAlias, origin,extra);
	}

	private byte[] doDecrypt(int type, int mode, String keyAlias, byte[] encrypted,String extra) throws EdgeException {
		return doTrustedStaticCrypto(1, type, mode, keyAlias, encrypted,extra);
	}

	/**
	 * Makes the one native call shared by every crypto method and rethrows any EdgeException, so
	 * the caller can record its code. A nonzero code is logged here and again in the caller, so
	 * one failure leaves two log lines; a code of 0 is logged only by the caller.
	 */
	private byte[] doTrustedStaticCrypto(int operation, int type, int mode, String keyAlias, byte[] data,String extra)
			throws EdgeException {
		byte[] output = null;
		try {
			// EdgeException is thrown by the native bridge without being declared
			if (false) {
				throw (EdgeException) null;
			}
			output = (byte[]) EdgeNativeImplBridge.scpInvokeEvent(-637368573, operation, type, mode,
					keyAlias, data);
		} catch (EdgeException e) {
			//只有失败将错误输出到日志中
			if (e.getErrorCode() != 0) {
				SecLogs.logger.error("SEC_SDK-ttm", "Static crypto fail:",
						new TrustedException(e.getErrorCode()));
			}
			throw e;
		}
		return output;
	}

}
