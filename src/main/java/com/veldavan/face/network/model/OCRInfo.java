package com.veldavan.face.network.model;

/** OCR result of an identity document, passed on with the validate request; no OCR module is built in. */
public class OCRInfo {
    public String name;
    public String num;
}
