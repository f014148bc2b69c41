package com.veldavan.face.network.model;

import java.util.List;

/** One evidence element of a validate request, with its faces and encoded content. */
public class BlobElem {
    public String subType;
    public int idx;
    public String version;
    public String type;
    public List<FaceInfo> faceInfos;
    public String content;
}
