package com.alipay.blueshield;

import app.util.Strings;

/**
 * A module's failure with the error code it reports, for the log.
 */
public class TrustedException extends Exception {

	public TrustedException(int errorCode) {
		super(Strings.concat("error code ", errorCode));
	}
}
