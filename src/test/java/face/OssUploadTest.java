/*
 * Runs OssUploadTask against a local VerifyServer. Before each test an init request opens session
 * ID, then heard is cleared and end is replaced with a new latch. uploadVideo adds a single
 * required three-byte video to a VerifyTask and runs the upload on the test thread. It then waits
 * for the Listener to count down end on an error, an upload success or a final onSuccess.
 * server.refuse makes the server reject that file kind, and the fallback test's comment reads a
 * count of 1 as one refusal. Each test checks the events recorded in heard.
 */
package face;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;
import app.face.verify.ValidateParamsFilter;
import app.network.ApiClient;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.network.APICallback;
import face.params.ValidateParams;
import face.verify.OssUploadTask;
import face.verify.UploadFiles;
import face.verify.VerifyTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import verifyserver.VerifyServer;

/**
 * The upload rules under the evidence upload: the domain fallback of a failed required file, the
 * stop on an invalid key, and a refused file dropped from the request and handed on as failed.
 */
@RunWith(RobolectricTestRunner.class)
public class OssUploadTest {
    private static final String ID = "demo-certify-id";
    private static final String VIDEO = ID + "_verifyvideo.mp4";
    private VerifyServer server;
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * This latch is not final: the one used by the init is replaced so that the upload gets a
     * fresh latch.
     */
    private CountDownLatch end = new CountDownLatch(1);

    @Before
    public void openSession() throws Exception {
        server = VerifyServer.start(0);
        ApiClient.serverUrl = server.url();
        Map<String, Object> init = new HashMap<>();
        init.put("api", "init");
        init.put("certifyId", ID);
        ApiClient.getInstance().request(init, new Listener());
        // Waits up to 20 seconds for the init to finish, so the upload always starts with an open
        // session.
        assertTrue(end.await(20, TimeUnit.SECONDS));
        heard.clear();
        end = new CountDownLatch(1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Uploads the required video with the session's OSS config as cfg; listener hears the task. */
    private void uploadVideo(OSSConfig cfg, VerifyTask.TaskListener listener, ValidateParams validateParams) throws Exception {
        UploadFiles files = new UploadFiles();
        // 5 is the file's type code, which is reported back in Pair{5 verifyvideo}. true marks the
        // file as required.
        files.addFile(5, cfg.BucketName, VIDEO, new byte[] {1, 2, 3}, cfg, true, "verifyvideo");
        VerifyTask task = new VerifyTask();
        task.uploadContent = files;
        Map<String, Object> params = new HashMap<>();
        params.put("zimValidateCallback", listener);
        params.put("validateParams", validateParams);
        params.put("callback", new Listener());
        task.setParams(params);
        // run() is called directly, so the upload runs on the test thread.
        new OssUploadTask(task, new Listener()).run();
        assertTrue(end.await(20, TimeUnit.SECONDS));
    }

    private OSSConfig sessionConfig() {
        return server.session(ID).oss.toJavaObject(OSSConfig.class);
    }

    @Test
    public void failedRequiredFileIsRetriedOnTheMainBucketAfterTheBackup() throws Exception {
        OSSConfig cfg = sessionConfig();
        // The backup bucket is not this session's bucket, so an attempt there fails. The file
        // therefore has to be stored by a later attempt on the main bucket.
        cfg.backupBucketName = "backup-bucket";
        cfg.backupOssEndPoint = cfg.OssEndPoint;
        server.refuse(ID, "verifyvideo", 1);
        uploadVideo(cfg, new Listener(), null);
        // MAIN refused once, BACKUP not this session's bucket, MAIN_IP stores it
        assertArrayEquals(new byte[] {1, 2, 3}, server.session(ID).objects.get(VIDEO));
        assertEquals("[upload success]", heard.toString());
    }

    @Test
    public void invalidKeyStopsTheUploadWithZ6003() throws Exception {
        OSSConfig cfg = sessionConfig();
        // The server's key is changed after cfg was copied, so the client's key is now rejected.
        // The upload stops with Z6003 and does not fall back.
        server.session(ID).oss.put("AccessKeyId", "revoked");
        uploadVideo(cfg, new Listener(), null);
        assertEquals("[error Z6003 InvalidAccessKeyId]", heard.toString());
    }

    @Test
    public void refusedFileIsDroppedFromTheRequestAndHandedOnAsFailed() throws Exception {
        // Nine refusals make every attempt fail. The filter drops the video from the uploaded
        // files, keeps the meta entry and passes the failed file on as a list.
        server.refuse(ID, "verifyvideo", 9);
        ValidateParams validateParams = new ValidateParams();
        validateParams.setUploadedFiles(new ArrayList<>(Arrays.asList(
                new Pair<>("pelsafen_verify_video", "/b/" + VIDEO), new Pair<>("verifyMetaInfo", "/b/meta.json"))));
        uploadVideo(sessionConfig(), new ValidateParamsFilter(null), validateParams);
        assertEquals("[failed files [Pair{5 verifyvideo}]]", heard.toString());
        assertEquals("[Pair{verifyMetaInfo /b/meta.json}]", validateParams.getUploadedFiles().toString());
    }

    /** Hears the task's listener events and the upload's outcome. */
    private final class Listener extends VerifyTask.TaskListener implements APICallback {
        @Override public void onResult(String code, String msg, String failedMsg) { heard.add("result " + code); }
        @Override public void onZimResult(String zimResult) { }
        @Override public void onError(String code, String msg) { heard.add("error " + code + " " + msg); end.countDown(); }
        @Override public void onServerError(String code, String msg) { heard.add("server error " + code); }
        @Override public void onSuccess() { }
        @Override public boolean handleFileFailures(VerifyTask task, List<Pair<Integer, String>> fails) {
            heard.add("failures " + fails);
            return false;
        }
        @Override public void onUploadSuccess() { heard.add("upload success"); end.countDown(); }
        /**
         * A List result carries the failed files that the filter handed on. Any result ends the
         * wait.
         */
        @Override public void onSuccess(Object result) {
            if (result instanceof List) heard.add("failed files " + result);
            end.countDown();
        }
        @Override public void onError(String code, String msg, String type) { end.countDown(); }
    }
}
