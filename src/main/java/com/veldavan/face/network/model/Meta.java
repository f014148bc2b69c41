package com.veldavan.face.network.model;

import java.util.Map;

/** Metadata of a validate request: serialisation, type, scores and collection info. */
public class Meta {
    public int serialize;
    public String type;
    public Map<String, Object> score;
    public Map<String, Object> collectInfo;
}
