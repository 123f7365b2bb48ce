/*
 * Checks the GoogleAuth plugin's authorize call through Host, which posts calls as the web page
 * does and reports a started screen instead of a reply. The steps depend on order: before consent
 * a quiet call fails with signin, and an interactive call opens the consent screen. Once allow()
 * answers that screen, later quiet calls succeed without one.
 */
package app.quanelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import host.Host;
import host.HostRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class GoogleAuthPluginTest {
    private static final String INTERACTIVE = "{pluginId:'GoogleAuth',methodName:'authorize',options:{interactive:true}}";
    private static final String QUIET = "{pluginId:'GoogleAuth',methodName:'authorize',options:{interactive:false}}";

    /**
     * Asserts that the reply failed, with the reply text as the failure message, and returns its
     * error code.
     */
    private static String code(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("code");
    }

    @Test
    public void authorizeAsksConsentOnceThenGivesTokens() throws Exception {
        Host host = new Host();
        // Consent needed and not interactive: no screen.
        assertEquals("signin", code(host.call(QUIET)));
        // The consent screen closed; a call that comes while it is open is refused.
        assertTrue(host.call(INTERACTIVE).getString("screen").contains("CONSENT"));
        assertEquals("signin", code(host.call(INTERACTIVE)));
        // The cancel answers the first interactive call, not the refused one, because answer()
        // replies to the call that opened the screen.
        assertEquals("denied", code(host.answer(Activity.RESULT_CANCELED, null)));
        // The consent screen allows.
        host.call(INTERACTIVE);
        JSONObject allowed = host.allow();
        assertTrue(allowed.toString(), allowed.getBoolean("success"));
        assertFalse(allowed.getJSONObject("data").getString("token").isEmpty());
        // expires is compared with the wall clock, so it is read as epoch milliseconds in the
        // future.
        assertTrue(allowed.getJSONObject("data").getLong("expires") > System.currentTimeMillis());
        // Consent given: a second call needs no screen, even when not interactive.
        JSONObject again = host.call(QUIET);
        assertTrue(again.toString(), again.getBoolean("success"));
        assertTrue(again.getJSONObject("data").has("token"));
    }
}
