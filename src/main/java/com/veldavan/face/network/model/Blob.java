package com.veldavan.face.network.model;

/** The evidence elements of a validate request. */
public class Blob {
    public String blobVersion;
    public BlobElem[] blobElem;
}
