/*
 * Registers the app's four custom Capacitor plugins, including native HTTP, server file access and
 * Google Drive authorization, before the bridge activity finishes its own startup.
 */
package app.quanelor;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// 커스텀 플러그인은 super.onCreate 전에 등록한다.
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(VaultPlugin.class);
        registerPlugin(HttpPlugin.class);
        registerPlugin(ServerPlugin.class);
        registerPlugin(GoogleAuthPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
