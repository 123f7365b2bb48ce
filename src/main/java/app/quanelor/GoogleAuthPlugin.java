package app.quanelor;

import android.app.Activity;
import android.app.PendingIntent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import java.util.Collections;

// 구글 드라이브 권한을 받아오는 담당. drive.file 범위 하나만 신청한다.
@CapacitorPlugin(name = "GoogleAuth")
public class GoogleAuthPlugin extends Plugin {

    /**
     * The same string is used as the token scope and is the only scope requested; the returned
     * token covers nothing else.
     */
    private static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";

    /**
     * Registered once in load(). Launching it later delivers the result to consented().
     */
    private ActivityResultLauncher<IntentSenderRequest> consent;
    /**
     * The call waiting on the consent screen. It holds one call at a time and is cleared as soon
     * as a result arrives.
     */
    private PluginCall waiting;

    // 시스템 동의 창의 결과를 받을 런처를 미리 등록해 둔다.
    @Override
    public void load() {
        // AndroidX requires result launchers to be registered before the activity reaches STARTED.
        // load() runs while the bridge is being set up, so it is early enough.
        consent = getActivity()
            .registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), this::consented);
    }

    // [JS] { interactive: boolean }
    @PluginMethod
    public void authorize(PluginCall call) {
        // getBoolean can return null. Comparing with Boolean.TRUE treats null as false.
        boolean interactive = Boolean.TRUE.equals(call.getBoolean("interactive", false));

        AuthorizationRequest request = AuthorizationRequest
            .builder()
            .setRequestedScopes(Collections.singletonList(new Scope(DRIVE_FILE)))
            .build();

        Identity.getAuthorizationClient(getActivity())
            .authorize(request)
            .addOnSuccessListener(result -> {
                // 동의가 더 필요하면 대화형일 때만 창을 띄우고, 아니면 인증 문제로 반려한다.
                if (!result.hasResolution()) {
                    // No resolution means access is already granted, so the token is read straight
                    // from this result.
                    resolve(call, result);
                    return;
                }
                PendingIntent pending = result.getPendingIntent();
                // While a consent screen is open for another call, this one is refused like a
                // quiet one, so that the waiting call is not replaced and left unanswered.
                if (!interactive || pending == null || waiting != null) {
                    call.reject("consent needed", "signin");
                    return;
                }
                // Stored before launch so that consented() can find the call when the screen
                // closes.
                waiting = call;
                consent.launch(new IntentSenderRequest.Builder(pending.getIntentSender()).build());
            })
            .addOnFailureListener(e -> call.reject(e.getMessage(), "network"));
    }

    private void consented(ActivityResult result) {
        PluginCall call = waiting;
        waiting = null;
        // A result that arrives with no stored call is ignored.
        if (call == null) {
            return;
        }
        if (result.getResultCode() != Activity.RESULT_OK) {
            // 사용자가 동의 창을 닫거나 거절한 경우.
            call.reject("cancelled", "denied");
            return;
        }
        try {
            AuthorizationResult parsed = Identity.getAuthorizationClient(getActivity())
                .getAuthorizationResultFromIntent(result.getData());
            resolve(call, parsed);
        } catch (ApiException e) {
            call.reject(e.getMessage(), "signin");
        }
    }

    private static void resolve(PluginCall call, AuthorizationResult result) {
        String token = result.getAccessToken();
        // A result without a token gets the same "signin" code as missing consent.
        if (token == null) {
            call.reject("no token", "signin");
            return;
        }
        JSObject out = new JSObject();
        out.put("token", token);
        // 만료 시각은 따로 오지 않으므로 지금부터 55분 뒤로 잡아 돌려준다.
        out.put("expires", System.currentTimeMillis() + (3300L * 1000L));
        call.resolve(out);
    }
}
