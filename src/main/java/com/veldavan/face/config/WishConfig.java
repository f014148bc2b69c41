package com.veldavan.face.config;

/**
 * The wish (spoken consent) step of a session. The server sends one only for wish sessions; its
 * presence alone puts the session in wish mode.
 */
public class WishConfig {
}
