package app.webview;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

@RequiresApi(26)
public final class WebViewApi26 {
    public static PackageInfo getCurrentWebViewPackage() {
        return WebView.getCurrentWebViewPackage();
    }
}
