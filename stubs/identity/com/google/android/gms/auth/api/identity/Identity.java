// Stand-in for Google's Identity authorization API (play-services-auth, which no registry here
// serves): a sign-in service is not rebuilt, so this only lets GoogleAuthPlugin run.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient(activity);
    }
}
