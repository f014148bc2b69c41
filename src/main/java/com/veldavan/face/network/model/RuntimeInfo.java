package com.veldavan.face.network.model;

/** The runtime the evidence was collected with: its hash and algorithm version. */
public class RuntimeInfo {
    public String hash;
    public String algVerison;
}
