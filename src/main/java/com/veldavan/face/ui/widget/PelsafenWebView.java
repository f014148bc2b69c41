package com.veldavan.face.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The guide page's WebView. The page and the browser tell the loading screen's handler what
 * happens, as messages:
 * <ul>
 * <li>905: the user agreed (the page's bridge, {@code pelsafenBridge.agree()});</li>
 * <li>915: the user agreed and chose the elderly mode ({@code pelsafenBridge.agreeSuitable()});</li>
 * <li>906: the user closed the page ({@code pelsafenBridge.close()});</li>
 * <li>907: a log line of the page, obj ({@code pelsafenBridge.log(text)});</li>
 * <li>908: the page failed to load, obj the reason;</li>
 * <li>920: a page finished loading, obj its URL;</li>
 * <li>921: the loading progress, arg1 0 to 100.</li>
 * </ul>
 */
public class PelsafenWebView extends WebView {
    /** The name under which the page finds the bridge: window.pelsafenBridge. */
    public static final String BRIDGE_NAME = "pelsafenBridge";

    private volatile Handler handler;

    public PelsafenWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new GuideClient());
        setWebChromeClient(new GuideChromeClient());
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    /** The loading screen's handler, which gets the messages above. */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void send(int what, int arg1, Object obj) {
        Handler target = handler;
        if (target != null) {
            target.sendMessage(Message.obtain(target, what, arg1, 0, obj));
        }
    }

    /** What the page's script calls (on the browser's bridge thread). */
    public final class Bridge {
        @JavascriptInterface
        public void agree() {
            send(905, 0, null);
        }

        @JavascriptInterface
        public void agreeSuitable() {
            send(915, 0, null);
        }

        @JavascriptInterface
        public void close() {
            send(906, 0, null);
        }

        @JavascriptInterface
        public void log(String text) {
            send(907, 0, text);
        }
    }

    private final class GuideClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            send(921, 0, null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            send(920, 0, url);
        }

        /** Before API 23: errors of the main page only. */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            send(908, 0, errorCode + " " + description);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request == null || request.isForMainFrame()) {
                send(908, 0, error != null ? error.getErrorCode() + " " + error.getDescription() : null);
            }
        }
    }

    private final class GuideChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            send(921, newProgress, null);
        }
    }
}
