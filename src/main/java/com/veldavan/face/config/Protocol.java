package com.veldavan.face.config;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;

/**
 * The init answer's protocol: content, the protocol content as JSON text, and sign, the MD5 (hex)
 * of content followed by the certify id it was issued for.
 */
public class Protocol {
    public String content;
    public String sign;
    public ProtocolContent protocolContent;
    private String certifyId;

    /** Reads content for the session of certifyId; content that is no JSON object leaves protocolContent null. */
    public void parse(String certifyId) {
        this.certifyId = certifyId;
        protocolContent = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                protocolContent = JSON.parseObject(content, ProtocolContent.class);
            } catch (RuntimeException e) {
                protocolContent = null;
            }
        }
    }

    /**
     * Puts the ext params (a JSON object) into the client config. Returns "" when there are none
     * or they were stored, else what was wrong.
     */
    public String parseExtParams(String extParams) {
        if (TextUtils.isEmpty(extParams)) {
            return "";
        }
        JSONObject params;
        try {
            params = JSON.parseObject(extParams);
        } catch (RuntimeException e) {
            return "extParams is no JSON object: " + e.getMessage();
        }
        if (protocolContent == null || protocolContent.androidClientConfig == null) {
            return "no androidClientConfig for extParams";
        }
        protocolContent.androidClientConfig.clientExtParams = params;
        protocolContent.androidClientConfig.clientExtParamStr = extParams;
        return "";
    }

    /**
     * Valid when the content was read, its sign matches the certify id given to parse, it has a
     * session token, and every step in flows names a config it carries.
     */
    public boolean isValid() {
        if (protocolContent == null || TextUtils.isEmpty(protocolContent.token) || sign == null
                || !sign.equalsIgnoreCase(md5Hex(content + certifyId))) {
            return false;
        }
        if (protocolContent.flows != null) {
            for (String step : protocolContent.flows) {
                if (protocolContent.configOf(step) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
