package baseverify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.veldavan.face.log.RecordService;

import java.util.Map;

/** Starts the next step of a session. */
public final class VerifyStarter {
    /** Starts the liveness screen with the params as string extras. */
    public static boolean startClientVerify(Context context, Map params) {
        Intent intent = new Intent().setClassName(context, "app.faceverify.FaceVerifyActivity");
        if (params != null) {
            for (Object key : params.keySet()) {
                intent.putExtra(String.valueOf(key), String.valueOf(params.get(key)));
            }
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    /** No document (NFC) module is built in, so a document step cannot start: false. */
    public static boolean startDocVerify(Context context, Map params) {
        RecordService.getInstance().recordEvent(4, "startDocVerify", "msg", "no document module");
        return false;
    }
}
