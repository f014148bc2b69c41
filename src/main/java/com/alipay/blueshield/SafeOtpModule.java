/*
 * Computes one-time passwords through a native bridge and reports the time taken and the error
 * code of each call. initialize should run first: it stores the native init result in initStatus,
 * creates cryptoInstance and keeps the application context. Later calls attach initStatus to their
 * stats reports. getOtpCommon and getOtpCommonWithSecret send the same native event and differ
 * only in how the key material reaches it. Two private helpers recompute a given OTP through
 * mEngine on a background executor and record whether the two values match.
 */
package com.alipay.blueshield;

import app.util.Strings;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.alipaysecuritysdk.modules.x.Base64Utils;
import com.alipay.alipaysecuritysdk.modules.x.CryptoFactory;
import com.alipay.alipaysecuritysdk.modules.x.CryptoInstance;
import com.alipay.alipaysecuritysdk.modules.x.FeatureSwitch;
import com.alipay.alipaysecuritysdk.modules.x.SteeException;
import com.alipay.alipaysecuritysdk.modules.x.SecLogs;
import com.alipay.alipaysecuritysdk.modules.x.StatsReporter;
import com.alipay.alipaysecuritysdk.modules.x.TaskExecutor;
import com.alipay.edge.face.EdgeException;
import com.alipay.edge.impl.EdgeNativeImplBridge;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SafeOtpModule implements  ISafeOtpModule {

	private static final Object LOCK = new Object();

	/** 
	 * 初始化结果 ,0表示初始化成功
	 */
	private int initStatus = -1;

	/**
	 * Read from executor threads by the comparison helpers; volatile so those threads see the
	 * latest reference.
	 */
	private volatile ITrustedEngineModule.ITrustedEngine mEngine = null;

	private Context mContext = null;

	/**
	 * When set, both comparison helpers return before queuing any work.
	 */
	private boolean createFailed = false;

	public CryptoInstance cryptoInstance = null;

	@Override
	public int initialize(Context context) {
		long startTime = System.currentTimeMillis();
		int error = 0;
		try {
			// EdgeException is thrown by the native bridge without being declared
			if (false) {
				throw (EdgeException) null;
			}
			// Success needs the native call to return 0. Here error is set to -1 and is reset to 0
			// only by the initStatus check below, so a return of 3 leaves error at -1. On
			// EdgeException, initStatus keeps its earlier value (-1 on a first call) and error
			// takes the exception's code.
			initStatus = (Integer) EdgeNativeImplBridge.scpInvokeEvent(-1904161268);
			error = -1;
		} catch (EdgeException e) {
			error = e.getErrorCode();
		}

		if (initStatus == 0) {
			error = 0;
		}

		// Runs even when the native init failed. A null instance sets error to -2, which replaces
		// any earlier code, including one taken from an EdgeException.
		cryptoInstance = CryptoFactory.getInstance().create();
		if (cryptoInstance == null) {
			error = -2; //初始化失败，crypto无法正常创建
		}

		// A failure is only logged here; the method still goes on to report stats and store the
		// context.
		if (error != 0) {
			SecLogs.logger.error("SEC_SDK-ttm", "Security OTP init fail:", new TrustedException(error));
		}

		final long endTime = System.currentTimeMillis();
		// Stats are sent only when TrustedTerminalUtils.shouldSample accepts the error code.
		// initStatus goes along as the status field.
		if (TrustedTerminalUtils.shouldSample(error)) {
			StatsReporter.report("SafeOtpModule", "initialize", String.valueOf(initStatus),
					Strings.mapOf("cost", String.valueOf(endTime - startTime), "error", String.valueOf(error)));
		}

		// Stored last, as the application context, which outlives any one activity; the comparison
		// helpers read it on the executor.
		mContext = context.getApplicationContext();
		return error;
	}

	/**
	 * OTP值只有正确与否，无法验证计算中间值，所以只要验证OTP值即可
	 */
	private void testSteeOtpSHA1(final String orgOtp, final byte[] secret, final long movingFactor, final int codeDigits) {
		// The method returns without queuing work when the STEE_VM_OTP switch is off, when
		// createFailed is set, or when there is no OTP or secret to compare.
		if (!Base64Utils.isEnabled(FeatureSwitch.STEE_VM_OTP)) {
			return;
		}

		if (createFailed) {
			return;
		}

		if (TextUtils.isEmpty(orgOtp) || secret == null) {
			return;
		}

		// The comparison runs on the shared executor, so the caller is not delayed; the final
		// arguments are captured by the Runnable.
		TaskExecutor.getInstance().executor.execute(new Runnable() {
			@Override
			public void run() {
				testCreateSteeInstance(mContext);
				// Without an engine, nothing is compared and nothing is recorded.
				if (mEngine == null) {
					return;
				}
				long time = System.currentTimeMillis();
				String engineOtp = null;
				int returnCode = 0;
				int equal = 0;
				try {
					engineOtp = (String) mEngine.invoke("stee_ta_c5b026a3c23ec27b220220713L", String.class, secret, secret.length, movingFactor, codeDigits);
					// equal becomes 1 only on an exact string match; a null engineOtp leaves it at
					// 0.
					if (orgOtp.equals(engineOtp)) {
						equal = 1;
					}
				} catch (Throwable e) {
					// SteeException records its error code. Any other Throwable records -100.
					if (e instanceof SteeException) {
						returnCode = ((SteeException) e).getErrorCode();
					} else {
						returnCode = -100;
					}
				} finally {
					// Runs after success and failure alike, so every attempt that reaches the
					// engine records its time, return code, both OTP values and the match flag.
					// stee_rtv stays 0 on success.
					HashMap<String, String> stat = new HashMap<>();
					stat.put("stee_use_time", String.valueOf(System.currentTimeMillis() - time));
					stat.put("stee_rtv", String.valueOf(returnCode));
					stat.put("stee_otp_org", orgOtp);
					stat.put("stee_otp_stee", engineOtp);
					stat.put("stee_otp_equal", String.valueOf(equal));
					Base64Utils.record("stee", "otp_sm3_sha1_test", stat);
				}

			}
		});


	}

	/**
	 * Follows the same steps as testSteeOtpSHA1, but the engine gets a seed and a question string
	 * instead of secret bytes. Only an empty orgOtp stops it, and results go under otp_sm3_test.
	 */
	private void testSteeOtpSm3(final String orgOtp, final String seed, final String question, final long movingFactor, final int codeDigits) {
		if (!Base64Utils.isEnabled(FeatureSwitch.STEE_VM_OTP)) {
			return;
		}

		if (createFailed) {
			return;
		}

		if (TextUtils.isEmpty(orgOtp)) {
			return;
		}
		TaskExecutor.getInstance().executor.execute(new Runnable() {
			@Override
			public void run() {
				testCreateSteeInstance(mContext);
				if (mEngine == null) {
					return;
				}
				long time = System.currentTimeMillis();
				String engineOtp = null;
				int returnCode = 0;
				int equal = 0;
				try {
					engineOtp = (String) mEngine.invoke("stee_ta_c5b026a3c23ec27b120220713L", String.class, seed, question, movingFactor, codeDigits);
					if (orgOtp.equals(engineOtp)) {
						equal = 1;
					}
				} catch (Throwable e) {
					if (e instanceof SteeException) {
						returnCode = ((SteeException) e).getErrorCode();
					} else {
						returnCode = -100;
					}
				} finally {
					HashMap<String, String> stat = new HashMap<>();
					stat.put("stee_use_time", String.valueOf(System.currentTimeMillis() - time));
					stat.put("stee_rtv", String.valueOf(returnCode));
					stat.put("stee_otp_org", orgOtp);
					stat.put("stee_otp_stee", engineOtp);
					stat.put("stee_otp_equal", String.valueOf(equal));
					Base64Utils.record("stee", "otp_sm3_test", stat);
				}

			}
		});
	}

	@Override
	public String getOtpCommon(int algorithm, String value, String param, long movingFactor, int codeDigits, int truncationOffset) {
		// Returns null on any failure. Callers see only the null; the error code goes to the log
		// and to the sampled stats.
		long startTime = System.currentTimeMillis();
		int error = 0;
		String otp = null;
		try {
			// EdgeException is thrown by the native bridge without being declared
			if (false) {
				throw (EdgeException) null;
			}
			// Same event as getOtpCommonWithSecret, told apart by the last argument: 0 means value
			// as UTF-8 bytes, 1 means raw secret bytes. A null value throws NullPointerException,
			// which is not caught.
			otp = (String) EdgeNativeImplBridge.scpInvokeEvent(-1572659691, algorithm, value.getBytes("UTF-8"), param, movingFactor, codeDigits, truncationOffset, 0);
		} catch (EdgeException e) {
			SecLogs.logger.error("SEC_SDK-ttm", "Get Common OTP  fail:", new TrustedException(e.getErrorCode()));
			error = e.getErrorCode();
		} catch (UnsupportedEncodingException e) {
			// Unlike an EdgeException, this case is not logged; the stats carry -1.
			error = -1;
		}
		final long endTime = System.currentTimeMillis();
		if (TrustedTerminalUtils.shouldSample(error)) {
			StatsReporter.report("SafeOtpModule", "getOtpCommon", String.valueOf(initStatus),
					Strings.mapOf("cost", String.valueOf(endTime - startTime), "error", String.valueOf(error)));
		}
		return otp;
	}

	@Override
	public String getOtpCommonWithSecret(int algorithm, byte[] secret, String param, long movingFactor, int codeDigits, int truncationOffset) {
		long startTime = System.currentTimeMillis();
		int error = 0;
		String otp = null;
		try {
			// EdgeException is thrown by the native bridge without being declared
			if (false) {
				throw (EdgeException) null;
			}
			// The last argument 1 marks secret as raw key bytes. Stats go under the same
			// getOtpCommon name, so both entry points share one method name in the reports.
			otp = (String) EdgeNativeImplBridge.scpInvokeEvent(-1572659691, algorithm, secret, param, movingFactor, codeDigits, truncationOffset, 1);
		} catch (EdgeException e) {
			SecLogs.logger.error("SEC_SDK-ttm", "Get Common OTP  fail:", new TrustedException(e.getErrorCode()));
			error = e.getErrorCode();
		}
		final long endTime = System.currentTimeMillis();
		if (TrustedTerminalUtils.shouldSample(error)) {
			StatsReporter.report("SafeOtpModule", "getOtpCommon", String.valueOf(initStatus),
					Strings.mapOf("cost", String.valueOf(endTime - startTime), "error", String.valueOf(error)));
		}
		return otp;
	}

	private void testCreateSteeInstance(Context context) {}

	@Override
	public int finitialize() {
		return 0;
	}

}
