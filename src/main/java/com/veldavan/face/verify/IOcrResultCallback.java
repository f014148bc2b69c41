package com.veldavan.face.verify;

/** The host app's callback for an OCR session, handed to the OCR module when one is present. */
public interface IOcrResultCallback {
}
