package com.veldavan.face.verify;

import java.util.HashMap;
import java.util.Map;

/** The extras a session started with, handed on to its next step. */
public final class DTFaceFacade {
    public static Map<String, Object> S_EXTRAS = new HashMap<>();
}
