package com.veldavan.face.config;

/** The server's scene: its time in milliseconds when the session was opened. */
public class SceneEnv {
    public String sysTime;
}
