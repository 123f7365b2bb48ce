// The start: runs the app on the Robolectric host (Host) and acts as its web page. Each line of
// standard input is one plugin call, {"pluginId", "methodName", "options"}; each reply of the
// bridge is printed on one line. When the app starts a screen for a result, the line printed is
// {"screen": intent} and the next input line answers it: {"folder": "primary:Documents/QuaneLor"}
// for the folder picker, {"allow": true} for the consent screen, anything else closes the screen.
package host;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;

@RunWith(HostRunner.class)
public class Start {
    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        boolean screen = false;
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            JSONObject reply;
            if (!screen) {
                reply = host.call(line);
            } else {
                JSONObject answer = new JSONObject(line);
                reply = answer.has("folder") ? host.pick(answer.getString("folder"))
                    : answer.optBoolean("allow") ? host.allow() : host.answer(Activity.RESULT_CANCELED, null);
            }
            screen = reply.has("screen");
            System.out.println(reply);
        }
    }
}
