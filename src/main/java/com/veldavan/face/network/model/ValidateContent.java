package com.veldavan.face.network.model;

/** A validate request as sent: content, behaviour log, their signatures and the session token. */
public class ValidateContent {
    public String content;
    public String behavLog;
    public String contentSig;
    public String behavLogSig;
    public String bisToken;
}
