package com.veldavan.face.network.model;

/** The network the session runs on, as the host app sets it. */
public class NetworkEnv {
}
