package com.alipay.blueshield;

import com.alipay.alipaysecuritysdk.common.config.GlobalConfig;

import java.util.Random;

/**
 * Whether a call's stats are reported: a failed call's always, a successful call's at the rate
 * (percent) of the switch edge_security_guard_sample_rate.
 */
public class TrustedTerminalUtils {

	private static final Random RANDOM = new Random();

	public static boolean shouldSample(int error) {
		if (error != 0) {
			return true;
		}
		int rate;
		try {
			rate = Integer.parseInt(GlobalConfig.getGlobalSwitch("edge_security_guard_sample_rate"));
		} catch (Throwable e) {
			rate = 0;
		}
		return RANDOM.nextInt(100) < rate;
	}
}
