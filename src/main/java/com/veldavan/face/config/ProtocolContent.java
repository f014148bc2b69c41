package com.veldavan.face.config;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * What the server asks of a session. A session of several steps lists them in flows, by the
 * names of the fields below ("androidClientConfig", "docConfig"), in the order they run.
 */
public class ProtocolContent {
    public AndroidClientConfig androidClientConfig;
    public AndroidDocConfig docConfig;
    public OSSConfig dtOSSConfig;
    public SolutionConfig solutionConfig;
    public String token;
    public String sampleMode;
    public String type;
    public List<String> flows;
    private int current;

    /** The config a step name stands for; null for an unknown name. */
    public Object configOf(String name) {
        return "androidClientConfig".equals(name) ? androidClientConfig : "docConfig".equals(name) ? docConfig : null;
    }

    public boolean hasMultiProtocol() {
        return flows != null && flows.size() > 1;
    }

    @JSONField(serialize = false)
    public String getCurrentProtocolName() {
        if (flows != null && current < flows.size()) {
            return flows.get(current);
        }
        return androidClientConfig != null ? "androidClientConfig" : docConfig != null ? "docConfig" : null;
    }

    @JSONField(serialize = false)
    public Object getCurrentProtocol() {
        return configOf(getCurrentProtocolName());
    }

    public boolean hasNextProtocol() {
        return flows != null && current + 1 < flows.size();
    }

    /** Moves to the next step and returns its config, or null when there is none. */
    @JSONField(serialize = false)
    public Object getNextProtocol() {
        if (!hasNextProtocol()) {
            return null;
        }
        current++;
        return getCurrentProtocol();
    }
}
