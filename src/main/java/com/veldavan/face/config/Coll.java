package com.veldavan.face.config;

/**
 * Collection settings of a protocol step: attempt time in seconds, retries, log upload, language
 * pack version and, for documents, the collection type ("NFC").
 */
public class Coll {
    public int time = 20;
    public int retry = 4;
    public Integer logUpload;
    public String multiLangVer;
    public String opType;
}
