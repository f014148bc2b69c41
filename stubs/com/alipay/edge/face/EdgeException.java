// Stand-in for the security SDK's EdgeException: the engine's failure, with its error code.
package com.alipay.edge.face;

public class EdgeException extends Exception {
    private final int errorCode;

    public EdgeException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
