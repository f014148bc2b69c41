// Stand-in for the security SDK's CryptoFactory: hands out crypto instances.
package com.alipay.alipaysecuritysdk.modules.x;

public final class CryptoFactory {
    private static final CryptoFactory INSTANCE = new CryptoFactory();

    public static CryptoFactory getInstance() {
        return INSTANCE;
    }

    public CryptoInstance create() {
        return new CryptoInstance();
    }
}
