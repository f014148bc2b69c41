// Stand-in for the security SDK's SteeException: a trusted engine's failure, with its error code.
package com.alipay.alipaysecuritysdk.modules.x;

public class SteeException extends Exception {
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
