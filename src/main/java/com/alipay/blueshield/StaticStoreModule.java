/*
 * Reads a stored string for a path and namespace through one native event, logs failures and sends
 * sampled stats tagged with storeSwitch. initialize reads storeSwitch from global config and falls
 * back to 0 when the setting is missing or not a number.
 */
package com.alipay.blueshield;

import app.util.Strings;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.modules.x.SecLogs;
import com.alipay.alipaysecuritysdk.modules.x.StatsReporter;
import com.alipay.edge.face.EdgeException;
import com.alipay.edge.impl.EdgeNativeImplBridge;

import java.util.HashMap;

public class StaticStoreModule implements IStaticStoreModule {

	private Context context;

	/**
	 * 配置开关
	 */
	private int storeSwitch = 0;


	/**
	 * 读取静态数据
	 */
	@Override
	public String getCustomData( String path, String namespace) {
		// Returns null when the native call throws; the error code goes to the log and to the
		// stats.
		long startTime = System.currentTimeMillis();
		String data = null;
		int error = 0;
		try {
			// EdgeException is thrown by the native bridge without being declared
			if (false) {
				throw (EdgeException) null;
			}
			data = doTrustedStaticStore(  path, namespace);
		} catch (EdgeException e) {
			error = e.getErrorCode();
			SecLogs.logger.error("SEC_SDK-ttm", Strings.newBuilder("get static store fail:").append(e.getErrorCode())
					.toString());
		}

		long endTime = System.currentTimeMillis();

		if (TrustedTerminalUtils.shouldSample(error)) {
			HashMap<String, String> params = Strings.mapOf("cost", String.valueOf(endTime - startTime), "error", String.valueOf(error));
			// storeSwitch only tags the stats; it is not passed to the native call.
			params.put("switch", String.valueOf(storeSwitch));
			StatsReporter.report("StaticStoreModule", "getCustomData", String.valueOf(0), params);
		}
		return data;
	}

	@Override
	public int initialize(Context context) {
		this.context = context;

		String storeSwitchStr = GlobalConfig.getGlobalSwitch("edge_security_guard_store_switch");
		try {
			// A null or non-numeric setting makes parseInt throw, and the catch sets 0.
			storeSwitch = Integer.parseInt(storeSwitchStr);
		} catch (Throwable e) {
			storeSwitch = 0;
		}
		return 0;
	}

	private String doTrustedStaticStore( String path,String namespace )  {
		return (String)EdgeNativeImplBridge.scpInvokeEvent(
				-924719318,
				path,namespace);
	}



	@Override
	public int finitialize() {
		return 0;
	}

}
