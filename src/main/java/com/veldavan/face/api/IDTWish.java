package com.veldavan.face.api;

/** Marks a liveness fragment that can run a wish session. */
public interface IDTWish {
}
