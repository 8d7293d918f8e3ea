package cn.elnonex.academy;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.elnonex.stubs.ShadowApkCertificates;
import cn.elnonex.stubs.ShadowMicrophone;
import cn.elnonex.stubs.ShadowPdfRenderer;
import cn.elnonex.stubs.StudyServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as Android does, with Robolectric's devices, and reads back what it tells
 * the page. The tests and the Launcher share it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowScriptLog.class, ShadowMicrophone.class, ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowApkCertificates.class})
public abstract class Harness {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    MainActivity.Bridge bridge;
    HttpServer server;
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before public void startApp() {
        // Playback of any source lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowScriptLog.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("ElnonexNative");
    }

    @After public void stopServer() { if (server != null) server.stop(0); }

    /** Starts the study-server stand-in on the test's folder and returns its address. */
    String serve() throws Exception {
        if (server == null) server = StudyServer.start(0, folder.getRoot());
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Puts a file in the server's folder; returns the path to download it by and its sha256. */
    String[] put(String name, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), data);
        return new String[]{StudyServer.path(file), StudyServer.sha256(file)};
    }

    /** The speech engine comes up, with or without a US English voice. */
    ShadowTextToSpeech speech(boolean english) {
        if (english) ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** Waits for the network thread's queue, then runs what it posted to the UI thread. */
    void settle() throws Exception {
        Field field = MainActivity.class.getDeclaredField("network");
        field.setAccessible(true);
        ((ExecutorService) field.get(activity)).submit(() -> {}).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The payloads of the page events of one action, in order. */
    static List<JSONObject> events(String action) throws Exception {
        String head = "window.nativeEvent&&window.nativeEvent(" + JSONObject.quote(action) + ",";
        List<JSONObject> out = new ArrayList<>();
        for (String script : ShadowScriptLog.scripts)
            if (script.startsWith(head)) out.add(new JSONObject(script.substring(head.length(), script.length() - 1)));
        return out;
    }

    static JSONObject last(String action) throws Exception {
        List<JSONObject> all = events(action);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
