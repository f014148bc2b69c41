package com.veldavan.face.network.model;

/** One task of a behaviour log; the client sends none. */
public class BisBehavTask {
}
