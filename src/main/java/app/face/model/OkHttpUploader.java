package app.face.model;

import G3.B_2;
import G3.w_2;
import G3.z_2;

import com.veldavan.face.log.RecordService;

import java.net.URL;
import java.util.concurrent.TimeUnit;

public final class OkHttpUploader extends OssUploader {

    /**
     * The body stays empty on success, because only the status code is read.
     */
    public static UploadResponse putByOkHttp(String endPoint, String accessKeyId, String accessKeySecret, String securityToken,
             String bucketName, String objectName, String extraHeader, String fileType, byte[] data) {
        UploadRequest request = new UploadRequest();
        request.endPoint = endPoint;
        request.accessKeyId = accessKeyId;
        request.accessKeySecret = accessKeySecret;
        request.securityToken = securityToken;
        request.bucketName = bucketName;
        request.objectName = objectName;
        request.extraHeader = extraHeader;
        request.fileType = fileType;
        request.data = data;

        // If anything throws, the stack trace becomes the body and statusCode stays -1, which
        // upload reports as failure.
        return OssUploader.upload(request, new Transport() {
            @Override
            public UploadResult execute(UploadRequest context) {
                UploadResult result = new UploadResult();
                StringBuilder body = new StringBuilder();
                try {
                    URL url = new URL(context.presignedUrl);
                    w_2.b_2 builder = new w_2.b_2();
                    builder.e(new HostResolver(context.extraHeader));
                    // Both timeouts are 15 seconds, the same as the HttpURLConnection path.
                    builder.b(15, TimeUnit.SECONDS);
                    builder.g(15, TimeUnit.SECONDS);
                    builder.i(15);
                    w_2 client = builder.a();

                    z_2.a_2 requestBuilder = new z_2.a_2();
                    requestBuilder.j(url);
                    requestBuilder.e("PUT", B_2.d(null, context.data));

                    result.statusCode = client.j(requestBuilder.b()).G().c();
                } catch (Exception e) {
                    body.append(RecordService.getStackTraceString(e));
                }
                result.body = body.toString();
                return result;
            }
        }, true);
    }
}
