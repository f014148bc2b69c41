// Stand-in for the security SDK's FeatureSwitch: the features that Base64Utils.isEnabled looks up.
package com.alipay.alipaysecuritysdk.modules.x;

public enum FeatureSwitch {
    STEE_VM_OTP
}
