package com.veldavan.face.config;

/** One action the protocol asks of the SDK, e.g. "ocr". */
public class SDKAction {
    public String actionName;
}
