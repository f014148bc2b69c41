package com.veldavan.face.config;

/** A document step of the protocol (e.g. reading an NFC identity document). */
public class AndroidDocConfig {
    public Coll coll;

    public Coll getColl() {
        return coll;
    }
}
