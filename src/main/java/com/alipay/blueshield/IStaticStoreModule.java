package com.alipay.blueshield;

import android.content.Context;

/**
 * Reads the data that a store file holds under a namespace.
 */
public interface IStaticStoreModule {

	int initialize(Context context);

	int finitialize();

	String getCustomData(String path, String namespace);
}
