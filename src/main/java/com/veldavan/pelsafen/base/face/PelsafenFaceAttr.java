package com.veldavan.pelsafen.base.face;

import com.veldavan.pelsafen.base.PelsafenAttr;

/** What the face algorithm measured on a frame. */
public class PelsafenFaceAttr extends PelsafenAttr {
    public boolean hasFace;
    public int faceId;
    /** 0 to 1. */
    public float quality;
    public float confidence;
    public boolean lipMovement;
    public String currentAction;

    public void setCurrentAction(String currentAction) {
        this.currentAction = currentAction;
    }
}
