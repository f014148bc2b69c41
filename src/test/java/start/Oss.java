package start;

import app.pelsafen.capture.FaceSessionManager;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import org.robolectric.shadows.ShadowLog;
import verifyserver.VerifyServer;

/**
 * The object store of the session's verify server (after !Face): "!Oss revoke" revokes the access
 * key it issued, "!Oss refuse keyPart" refuses every upload whose object name contains keyPart,
 * "!Oss store" prints the objects stored, with their sizes, "!Oss log" the SDK's upload and
 * validate events logged since the last "!Oss log".
 */
public class Oss implements Step {
    private static final Pattern UPLOAD_EVENT = Pattern.compile("(?!ossHttpUploadSuccess)(oss|upload|resign|getCollectionSig|validate|faceCaseCollect|makeVideo).*", Pattern.DOTALL);
    private static int logged;

    @Override
    public void run(App app, String args) throws Exception {
        String[] part = args.split("\\s+");
        String certifyId = FaceSessionManager.getInstance().getCertifyId();
        VerifyServer.Session session = FaceSession.server.session(certifyId);
        if (part[0].equals("revoke")) {
            session.oss.put("AccessKeyId", "revoked");
        } else if (part[0].equals("refuse")) {
            FaceSession.server.refuse(certifyId, part[1], Integer.MAX_VALUE);
        } else if (part[0].equals("log")) {
            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("RecordService");
            for (ShadowLog.LogItem item : items.subList(Math.min(logged, items.size()), items.size())) {
                if (UPLOAD_EVENT.matcher(item.msg).matches()) app.out.println("log: " + item.msg.replace("\n", ""));
            }
            logged = items.size();
        } else {
            Map<String, Integer> sizes = new TreeMap<>();
            for (Map.Entry<String, byte[]> object : session.objects.entrySet()) sizes.put(object.getKey(), object.getValue().length);
            app.out.println("store: " + sizes);
        }
    }
}
