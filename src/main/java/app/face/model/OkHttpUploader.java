/*
 * Uploads a byte array to OSS with an HTTP PUT over OkHttp, through the same OssUploader.upload
 * flow as the HttpURLConnection path. The arguments are copied into an UploadRequest, upload signs
 * the URL, and the anonymous Transport sends the bytes. Unlike that path, it also passes
 * ossIpAddress, which the Transport gives to the client's DNS resolver, and it reports true for
 * useOkhttp.
 */
package app.face.model;

import com.veldavan.face.log.RecordService;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class OkHttpUploader extends OssUploader {

    /**
     * The response body is read, which also closes the response, so an OSS error body reaches the
     * caller as the message.
     */
    public static UploadResponse putByOkHttp(String endPoint, String accessKeyId, String accessKeySecret, String securityToken,
             String bucketName, String objectName, String ossIpAddress, String fileType, byte[] data) {
        UploadRequest request = new UploadRequest();
        request.endPoint = endPoint;
        request.accessKeyId = accessKeyId;
        request.accessKeySecret = accessKeySecret;
        request.securityToken = securityToken;
        request.bucketName = bucketName;
        request.objectName = objectName;
        request.ossIpAddress = ossIpAddress;
        request.fileType = fileType;
        request.data = data;

        return OssUploader.upload(request, new Transport() {
            @Override
            public UploadResult execute(UploadRequest uploadRequest) {
                UploadResult result = new UploadResult();
                StringBuilder body = new StringBuilder();
                try {
                    URL url = new URL(uploadRequest.presignedUrl);
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    // A new client is built for each call. Replacing its Dns with a HostResolver
                    // built from ossIpAddress sends the host lookup through that resolver instead
                    // of the system default.
                    builder.dns(new HostResolver(uploadRequest.ossIpAddress));
                    // The timeouts are 15 seconds, the same as the HttpURLConnection path.
                    builder.connectTimeout(15, TimeUnit.SECONDS);
                    builder.readTimeout(15, TimeUnit.SECONDS);
                    builder.writeTimeout(15, TimeUnit.SECONDS);
                    OkHttpClient client = builder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(url);
                    // A null media type sends no Content-Type, in line with the empty Content-Type
                    // line in the signed string.
                    requestBuilder.method("PUT", RequestBody.create(null, uploadRequest.data));

                    Response response = client.newCall(requestBuilder.build()).execute();
                    result.statusCode = response.code();
                    body.append(response.body().string());
                } catch (Exception e) {
                    // Any failure, including a connect, write or read timeout, puts the stack
                    // trace in the body. statusCode stays -1 unless the response code was already
                    // read.
                    body.append(RecordService.getStackTraceString(e));
                }
                result.body = body.toString();
                return result;
            }
        }, true);
    }
}
