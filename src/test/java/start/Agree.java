package start;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import app.faceverify.FaceLoadingActivity;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * "!Agree [button]": the user presses the guide page's button (id "agree" unless named). The page
 * is read as the stand-in serves it; its button's onclick names the bridge and the method, and
 * that bridge method runs on the browser's bridge thread, as the page's script would call it.
 */
public class Agree implements Step {
    @Override
    public void run(App app, String args) throws Exception {
        String button = args.isEmpty() ? "agree" : args;
        WebView web = FaceLoadingActivity.getWebView((FaceLoadingActivity) Face.front());
        String page = FaceSession.page(shadowOf(web).getLastLoadedUrl());
        Matcher onclick = Pattern.compile("id=\"" + Pattern.quote(button) + "\"[^>]*onclick=\"(\\w+)\\.(\\w+)\\(\\)").matcher(page);
        if (!onclick.find()) throw new IllegalStateException("the page has no button " + button);
        Object bridge = shadowOf(web).getJavascriptInterface(onclick.group(1));
        Method method = bridge.getClass().getMethod(onclick.group(2));
        if (!method.isAnnotationPresent(JavascriptInterface.class)) throw new IllegalStateException(method + " is not for the page");
        app.out.println("page button " + button + ": " + onclick.group(1) + "." + onclick.group(2) + "()");
        Thread javaBridge = new Thread(() -> {
            try {
                method.invoke(bridge);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }, "JavaBridge");
        javaBridge.start();
        javaBridge.join();
        FaceSession.settle(app);
    }
}
