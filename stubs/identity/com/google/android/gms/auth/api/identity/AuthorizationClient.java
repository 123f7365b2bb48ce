// Stand-in for Google's Identity authorization API (play-services-auth). Consent is kept per scope
// on the device; until every requested scope has it, authorize answers with a consent screen
// (a PendingIntent the host answers), and after it with a fresh access token.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public final class AuthorizationClient {
    private static final String CONSENT = "com.google.android.gms.auth.api.identity.CONSENT";
    private static final String SCOPES = "scopes";

    private final Activity activity;

    AuthorizationClient(Activity activity) {
        this.activity = activity;
    }

    private SharedPreferences consented() {
        return activity.getSharedPreferences("identity-consent", Context.MODE_PRIVATE);
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : request.scopes) scopes.add(scope.getScopeUri());
        if (consented().getStringSet(SCOPES, new HashSet<>()).containsAll(scopes)) {
            return Tasks.forResult(new AuthorizationResult(UUID.randomUUID().toString(), null));
        }
        // The consent screen is started with the requested scopes and returns them when allowed.
        Intent screen = new Intent(CONSENT).setPackage("com.google.android.gms").putStringArrayListExtra(SCOPES, scopes);
        PendingIntent pending = PendingIntent.getActivity(activity, 0, screen,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return Tasks.forResult(new AuthorizationResult(null, pending));
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        List<String> allowed = data == null ? null : data.getStringArrayListExtra(SCOPES);
        if (allowed == null) throw new ApiException(Status.RESULT_CANCELED);
        HashSet<String> all = new HashSet<>(consented().getStringSet(SCOPES, new HashSet<>()));
        all.addAll(allowed);
        consented().edit().putStringSet(SCOPES, all).apply();
        return new AuthorizationResult(UUID.randomUUID().toString(), null);
    }
}
