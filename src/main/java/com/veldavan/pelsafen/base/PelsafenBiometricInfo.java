package com.veldavan.pelsafen.base;

import java.util.Map;

/** What the face algorithm reports about a capture besides its files, e.g. "verifyMetaInfo". */
public class PelsafenBiometricInfo {
    public Map<String, String> extras;
}
