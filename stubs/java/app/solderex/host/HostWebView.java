// Stand-in for the parts of a device's WebView that Robolectric lacks (listed under shadows= in
// robolectric.properties): WebView's class loader, which androidx.webkit asks for the provider's
// support-library glue (org.chromium.support_lib_glue.SupportLibReflectionUtil, a stand-in too), and
// the installed WebView package. Every script the app evaluates is kept, so the host can tell which
// window events reached the page.
package app.solderex.host;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    private final List<String> evaluated = new ArrayList<>();
    private final List<Integer> haptics = new ArrayList<>();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return HostWebView.class.getClassLoader();
    }

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.6778.135";
        return info;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluated.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Override
    @Implementation
    protected boolean performHapticFeedback(int feedback) {
        haptics.add(feedback);
        return super.performHapticFeedback(feedback);
    }

    /** The haptic feedback constants performed since the last call. */
    public List<Integer> takeHaptics() {
        List<Integer> taken = new ArrayList<>(haptics);
        haptics.clear();
        return taken;
    }

    /** The scripts evaluated since the last call. */
    public List<String> takeEvaluated() {
        List<String> taken = new ArrayList<>(evaluated);
        evaluated.clear();
        return taken;
    }
}
