package com.veldavan.face.config;

/** The OSS address an upload pass uses, in fallback order. */
public enum OssDomain {
    MAIN("main"), BACKUP("backup"), MAIN_IP("mainIp"), BACKUP_IP("backupIp");

    private final String value;

    OssDomain(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
