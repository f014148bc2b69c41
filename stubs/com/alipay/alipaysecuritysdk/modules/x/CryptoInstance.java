// Stand-in for the security SDK's CryptoInstance: the handle that CryptoFactory creates (the modules call nothing on it).
package com.alipay.alipaysecuritysdk.modules.x;

public class CryptoInstance {
}
