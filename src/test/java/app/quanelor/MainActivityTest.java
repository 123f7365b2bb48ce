/*
 * Starts MainActivity through Host and checks that the bridge has the Vault, Http, Server and
 * GoogleAuth plugins, and that a Vault isEmpty call comes back through the bridge.
 */
package app.quanelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import host.Host;
import host.HostRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithItsFourPluginsAndAnswersThePage() throws Exception {
        Host host = new Host();
        for (String plugin : new String[] {"Vault", "Http", "Server", "GoogleAuth"}) {
            assertNotNull(plugin, host.activity.getBridge().getPlugin(plugin));
        }
        JSONObject reply = host.call("{pluginId:'Vault',methodName:'isEmpty',options:{}}");
        // The reply echoes the name of the called method.
        assertEquals("isEmpty", reply.getString("methodName"));
        assertTrue(reply.getJSONObject("data").getBoolean("empty"));
    }
}
