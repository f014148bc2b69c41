package com.veldavan.face.verify;

/** The host app's callback: the session's result code and message, after which the SDK exits. */
public interface IVerifyResultCallBack {
    void sendResAndExit(String code, String msg);
}
