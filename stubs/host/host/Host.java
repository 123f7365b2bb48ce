// The Android host here: starts MainActivity under Robolectric as Android does, with what
// Robolectric lacks (an installed WebView, the system's documents provider), then plays the web
// page's part: posts plugin calls to the bridge as androidBridge.postMessage and reads the replies
// that the bridge sends back through window.Capacitor.fromNative. A screen that the app starts for
// a result (the folder picker, the consent screen) is reported, and answered by answer().
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.DocumentsContract;

import app.quanelor.MainActivity;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

public final class Host {
    private static final String REPLY = "window.Capacitor.fromNative(";

    public final MainActivity activity;
    private final MessageHandler page;
    private int calls;
    private String waiting;
    // The screen the app waits on: the call that opened it, its request code and its intent.
    private String screenCall;
    private int screenCode;
    private Intent screen;

    public Host() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ProviderInfo storage = new ProviderInfo();
        storage.authority = StorageProvider.AUTHORITY;
        storage.exported = true;
        storage.grantUriPermissions = true;
        storage.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        storage.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StorageProvider.class).create(storage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /**
     * Posts one call, {pluginId, methodName, options}, as the page does. Returns the bridge's reply,
     * or {screen: intent uri} when the app started a screen for a result instead.
     */
    public JSONObject call(String message) throws Exception {
        waiting = "host" + (++calls);
        JSONObject post = new JSONObject(message).put("type", "message").put("callbackId", waiting);
        page.postMessage(post.toString());
        return next();
    }

    /** Ends the screen the app waits on with this result, and returns the reply to its call. */
    public JSONObject answer(int resultCode, Intent data) throws Exception {
        waiting = screenCall;
        activity.getActivityResultRegistry().dispatchResult(screenCode, resultCode, data);
        return next();
    }

    /** The folder picker's answer: the tree of one folder of the storage provider, granted. */
    public JSONObject pick(String documentId) throws Exception {
        return answer(Activity.RESULT_OK, new Intent()
            .setData(DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, documentId))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    }

    /** The consent screen's answer when the user allows: it hands back what it was asked. */
    public JSONObject allow() throws Exception {
        return answer(Activity.RESULT_OK, screen);
    }

    private JSONObject next() throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(REPLY) && js.contains("\"callbackId\":\"" + waiting + "\"")) {
                return new JSONObject(js.substring(REPLY.length(), js.length() - 1));
            }
            // A PendingIntent's screen (IntentSender) lands here too, with its request code.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                screenCall = waiting;
                screenCode = started.requestCode;
                screen = started.intent;
                return new JSONObject().put("screen", screen.toUri(0));
            }
        }
        throw new IllegalStateException("no reply to " + waiting);
    }
}
