package com.veldavan.face.config;

/**
 * Where and how evidence files are uploaded: the bucket, its endpoint and IP, their backups, the
 * object name prefixes and the temporary credentials the server issued for the session.
 */
public class OSSConfig {
    public String BucketName;
    public String OssEndPoint;
    public String ossIpAddress;
    public String backupBucketName;
    public String backupOssEndPoint;
    public String backupOssIpAddress;
    public String FileNamePrefix;
    public String chameleonFileNamePrefix;
    public String AccessKeyId;
    public String AccessKeySecret;
    public String SecurityToken;
    public OssDomain ossDomain;
    public boolean useOSSAsPossible;
}
