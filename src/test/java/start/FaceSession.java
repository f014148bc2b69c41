package start;

import app.face.model.LanguageManager;
import app.faceverify.ActivityStack;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import app.face.model.DataUtils;
import app.faceverify.FaceLoadingActivity;
import app.faceverify.PermissionToastView;
import app.network.ApiClient;
import app.task.TaskExecutor;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import verifyserver.VerifyServer;

/**
 * A face verification session as the user and the device see it: the SDK's activities as Android
 * starts them, the guide page as the browser loads it, the permission prompt, the dialogs and what
 * reaches the host's callback. settle() runs the session until it waits on the user (or ends) and
 * prints what it showed on the way.
 */
public final class FaceSession {
    static VerifyServer server;
    static ActivityController<? extends Activity> current;
    private static Object seenPermission;
    private static AlertDialog seenDialog;
    private static WebView seenPage;
    private static String seenUrl;

    /** Forgets the session shown before (a test's fresh start). */
    static void reset() {
        // Screens an earlier test left open are gone, as in a new process.
        for (Activity open; (open = ActivityStack.getInstance().getTop()) != null; ) ActivityStack.getInstance().pop(open);
        LanguageManager.reset();
        current = null;
        seenPermission = null;
        seenDialog = null;
        seenPage = null;
        seenUrl = null;
    }

    /** The verify server stand-in on this machine, where the SDK's settings point. */
    static void startServer() throws Exception {
        if (server == null) {
            server = VerifyServer.start(VerifyServer.DEFAULT_PORT);
            ApiClient.serverUrl = server.url();
        }
    }

    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The SDK activity in front, or null. */
    static Activity activity() {
        return current != null ? current.get() : null;
    }

    /**
     * Runs the main thread and waits for the SDK's background work until nothing moves (at most
     * 20 s), printing each activity started or closed, the guide page, the permission toast and
     * prompt and each dialog.
     */
    static void settle(App app) throws Exception {
        int quiet = 0;
        for (long end = System.currentTimeMillis() + 20000; quiet < 5 && System.currentTimeMillis() < end; ) {
            app.idle(0);
            boolean moved = startedActivity(app) | finished(app) | page(app) | permission(app) | dialog(app);
            quiet = moved || !shadowOf(Looper.getMainLooper()).isIdle() || busy() ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }

    /** Whether the SDK's task threads still run something. */
    private static boolean busy() {
        Object pool = ReflectionHelpers.getStaticField(TaskExecutor.class, "pool");
        return pool instanceof ThreadPoolExecutor && ((ThreadPoolExecutor) pool).getActiveCount() > 0;
    }

    private static boolean startedActivity(App app) {
        Intent intent = shadowOf(app.application).getNextStartedActivity();
        if (intent == null) return false;
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) return true;
        if (intent.getComponent() == null) {
            app.out.println("opened " + intent.getAction() + " " + intent.getData());
            return true;
        }
        String name = intent.getComponent().getClassName();
        Map<String, Object> extras = new TreeMap<>();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) extras.put(key, intent.getExtras().get(key));
        }
        if (!name.endsWith("FaceLoadingActivity")) {
            String library = DataUtils.checkSoLoaded("pelsafen", null);
            app.out.println("native library: " + (library != null ? library : "not loaded"));
        }
        app.out.println("started " + name + " " + App.format(extras));
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException notBuilt) {
            return true;
        }
        ActivityController<? extends Activity> starter = current;
        current = Robolectric.buildActivity(type, intent).setup();
        if (starter != null && starter.get().isFinishing()) {
            starter.pause().stop().destroy();
            app.out.println("closed " + starter.get().getClass().getName());
        }
        return true;
    }

    private static boolean finished(App app) {
        Activity activity = activity();
        if (activity == null || !activity.isFinishing()) return false;
        current.pause().stop().destroy();
        current = null;
        app.out.println("closed " + activity.getClass().getName());
        return true;
    }

    /** The browser's part: fetches the page the WebView was told to load and reports the load. */
    private static boolean page(App app) {
        Activity activity = activity();
        WebView web = activity instanceof FaceLoadingActivity ? FaceLoadingActivity.getWebView((FaceLoadingActivity) activity) : null;
        String url = web != null ? shadowOf(web).getLastLoadedUrl() : null;
        if (url == null || (web == seenPage && url.equals(seenUrl))) return false;
        seenPage = web;
        seenUrl = url;
        app.out.println("guide page: " + url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        try {
            page(url);
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
        } catch (Exception e) {
            shadowOf(web).getWebViewClient().onReceivedError(web, -2, e.toString(), url);
        }
        return true;
    }

    /** The page's text, as the stand-in serves it. */
    static String page(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static boolean permission(App app) {
        Activity activity = activity();
        ShadowActivity.PermissionsRequest request = activity != null ? shadowOf(activity).getLastRequestedPermission() : null;
        if (request == null || request == seenPermission) return false;
        seenPermission = request;
        PermissionToastView toast = Frames.find(activity.getWindow().getDecorView(), PermissionToastView.class);
        if (toast != null && toast.getVisibility() == View.VISIBLE) {
            app.out.println("permission toast: " + texts(toast));
        }
        app.out.println("permission asked: " + Arrays.toString(request.requestedPermissions));
        return true;
    }

    private static boolean dialog(App app) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || dialog == seenDialog || !dialog.isShowing()) return false;
        seenDialog = dialog;
        app.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]"
                + (dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE
                        ? " [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]" : ""));
        return true;
    }

    /** The dialog on screen, or null. */
    static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = texts(((ViewGroup) view).getChildAt(i));
            if (!child.isEmpty()) text.append(text.length() > 0 ? " / " : "").append(child);
        }
        return text.toString();
    }

    /** The names of the files in a folder of the app's, sorted. */
    static String files(File folder) {
        String[] names = folder.list();
        if (names == null) return "[]";
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
