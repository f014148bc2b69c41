/*
 * Finds the package of the WebView implementation in use. From Android 8.0 (API 26) it uses a
 * helper. On older releases it calls the hidden static WebViewFactory.getLoadedPackageInfo through
 * reflection. It also declares a completion listener interface.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import app.webview.WebViewApi26;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 获取 WebView 信息工具类。
 */
public final class WebViewInfo {

  public static PackageInfo getPackageInfo() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return WebViewApi26.getCurrentWebViewPackage();
    } else {
      try {
        return loadWebViewPackageInfo();
      } catch (ClassNotFoundException
          | IllegalAccessException
          | InvocationTargetException
          | NoSuchMethodException ignored) {
        // Reflection failures yield null rather than an exception, so callers on older releases
        // must handle null.
        return null;
      }
    }
  }

  // reads the loaded WebView package through WebViewFactory via reflection
  @SuppressLint("PrivateApi")
  private static PackageInfo loadWebViewPackageInfo()
      throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
          InvocationTargetException {
    Class<?> wvClass = Class.forName("android.webkit.WebViewFactory");
    Method method = wvClass.getMethod("getLoadedPackageInfo");
    // The receiver is null because the method is static.
    return (PackageInfo) method.invoke(null);
  }

  /** 回调接口。 */
  public interface CompletionListener {
    /** 完成回调。 */
    void onComplete();
  }

  static {
    Uri.parse("*");
    Uri.parse("");
  }
}
