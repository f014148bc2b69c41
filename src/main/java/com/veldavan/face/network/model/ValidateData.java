package com.veldavan.face.network.model;

/** The body of a validate request: evidence and metadata. */
public class ValidateData {
    public Blob blob;
    public Meta meta;
}
