/*
 * Calls WebView.getCurrentWebViewPackage, which exists only from API 26; the annotation makes lint
 * flag callers on older versions.
 */
package app.webview;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.O)
public final class WebViewApi26 {
    public static PackageInfo getCurrentWebViewPackage() {
        return WebView.getCurrentWebViewPackage();
    }
}
