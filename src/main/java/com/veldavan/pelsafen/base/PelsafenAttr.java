package com.veldavan.pelsafen.base;

/** What the algorithm measured on a frame; its kind of algorithm gives the subclass. */
public class PelsafenAttr {
}
