package com.veldavan.pelsafen.base;

/** A state the algorithm reports for each frame; its kind of algorithm gives the subclass. */
public class PelsafenState {
}
