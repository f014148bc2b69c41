package com.alipay.blueshield;

/**
 * A trusted execution engine, reached by function name.
 */
public interface ITrustedEngineModule {

	interface ITrustedEngine {
		Object invoke(String function, Class<?> returnType, Object... args);
	}
}
