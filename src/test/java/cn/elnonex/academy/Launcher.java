/*
 * Runs the app interactively. start prints the page the WebView first loads, then reads lines from
 * standard input until quit or the end of input. Before each line, the main looper is advanced by
 * the real time elapsed since the previous line. The line is then dispatched by step, the network
 * queue is settled, and every script and started intent since the last line is printed. Leaving
 * the loop pauses, stops and destroys the activity.
 */
package cn.elnonex.academy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host, and plays the page's part: each
 * line read is a bridge call as a JSON array, or back, pause, resume, allow, deny or quit. Not a
 * test; run it with the README's start command.
 */
public class Launcher extends Harness {
    public static void main(String[] args) {
        // Runs start through JUnitCore so that Harness's setup and teardown run as in a test. The
        // result becomes the process exit code: 0 on success, 1 otherwise.
        System.exit(new JUnitCore().run(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void start() throws Exception {
        speech(true);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page body comes from the WebView client's shouldInterceptRequest, so it is printed
        // as the app itself would serve it.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, StartTest.get(url));
        System.out.println("loaded " + url + " (" + page.getMimeType() + ")\n" + new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("ready: type a call such as [\"versionInfo\"], or back, pause, resume, allow, deny, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        long clock = System.nanoTime();
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // The app's timers run on as real time passes between lines.
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
            clock = now;
            try { step(line.trim()); } catch (Exception error) { System.out.println("failed: " + error); }
            settle();
            for (String script : ShadowScriptLog.scripts) System.out.println("evaluated: " + script);
            // Clearing the log after printing means each input line shows only what it caused.
            ShadowScriptLog.scripts.clear();
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) System.out.println("started: " + started);
        }
        controller.pause().stop().destroy();
    }

    private void step(String line) throws Exception {
        // The last permission request is read before the switch, so allow and deny answer whatever
        // the app asked most recently. With no request pending, allow only grants the permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        switch (line) {
            case "": return;
            case "back": activity.onBackPressed(); return;
            case "pause": controller.pause(); return;
            case "resume": controller.resume(); return;
            case "allow": case "deny":
                boolean allow = line.equals("allow");
                if (allow) shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
                if (asked != null) activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                return;
        }
        JSONArray call = new JSONArray(line);
        for (Method method : MainActivity.Bridge.class.getMethods()) {
            // Methods are matched by name and argument count, so overloads with different counts
            // can each be called. The first match found is invoked.
            if (!method.getName().equals(call.getString(0)) || method.getParameterCount() != call.length() - 1) continue;
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                // Each argument is read from the JSON array by its parameter's type: long, int,
                // double or boolean, and anything else as a string. For example,
                // ["speak","apple","apple"] passes two strings.
                args[i] = type == long.class ? (Object) call.getLong(i + 1) : type == int.class ? (Object) call.getInt(i + 1)
                        : type == double.class ? (Object) call.getDouble(i + 1) : type == boolean.class ? (Object) call.getBoolean(i + 1)
                        : call.getString(i + 1);
            }
            Object value = method.invoke(bridge, args);
            if (method.getReturnType() != void.class) System.out.println("returned: " + value);
            return;
        }
        System.out.println("no such call: " + call.getString(0) + " with " + (call.length() - 1) + " arguments");
    }
}
