package com.veldavan.pelsafen.base.face;

import java.util.List;

/** The faces of one collected case. */
public class PelsafenPairFaceInfo {
    public List<PelsafenFaceInfo> faceInfos;
}
