/*
 * Hosts the learning pages in a WebView that loads only bundled assets from one virtual HTTPS
 * origin, and gives those pages a native bridge for word audio, speech, microphone recording,
 * downloads and a fixed set of POST requests. Bridge calls arrive off the UI thread: media work is
 * moved onto the UI thread with runOnUiThread, and network work goes to a single-thread executor.
 * Results return to the page through callback, which calls window.nativeEvent with an action name
 * and a JSON payload. The recorder, player, recorded file and current word id are shared between
 * bridge calls, the 15-second timer and the lifecycle callbacks, and each of these starts by
 * stopping whatever audio is already active.
 */
package cn.elnonex.academy;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.elnonex.common.JsonResponseReader;
import cn.elnonex.common.UpdateHelper;
import cn.elnonex.common.VideoStudyActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Every navigation and resource load is checked against this prefix, and paths under it are
     * mapped to files in the app's assets.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net/";

    private WebView web;
    private TextToSpeech tts;
    private LearningAudioPlayer learningAudio;
    private ReadingRecorder pronunciation;
    /**
     * Becomes true only after initialisation succeeds and US English is supported; speak falls
     * back to synthesis only when it is true.
     */
    private boolean ttsReady = false;
    private MediaRecorder recorder;
    private MediaPlayer player;
    /**
     * Always the same practice.m4a file in the cache directory, so each word recording overwrites
     * the previous one; null after a failed recording.
     */
    private File audio;
    /**
     * Holds the pronunciation id and length while the request-code-8 permission dialog is open, so
     * the call can be completed once it is answered.
     */
    private String pendingPronunciation = "";
    private int pendingPronunciationSeconds = 15;
    /**
     * The word the recorded file belongs to; replay refuses any other id, and event reports it as
     * wordId.
     */
    private String recordingWord = "";
    private String pendingWord = "";
    /**
     * Created while the activity is constructed on the main thread, so the delayed auto-stop runs
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * One worker thread, so downloads and requests run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(Color.rgb(245, 248, 249));
        getWindow().setNavigationBarColor(Color.rgb(245, 248, 249));
        web = new WebView(this);
        web.setFitsSystemWindows(true);
        setContentView(web);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // With file and content access off, the page can reach local content only through the
        // asset interception below.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.addJavascriptInterface(new Bridge(), "ElnonexNative");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so any URL outside the origin is never
                // loaded; the String overload covers older WebView versions.
                return !request.getUrl().toString().startsWith(ORIGIN);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !url.startsWith(ORIGIN);
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Foreign requests get an empty response instead of reaching the network.
                if (!request.getUrl().toString().startsWith(ORIGIN)) return empty();
                try {
                    // The path starts with a slash, which is dropped: "/js/app.js" becomes the
                    // asset name "js/app.js".
                    String path = request.getUrl().getPath().substring(1);
                    // Rejects parent-directory segments, backslashes and the bare origin, so only
                    // names relative to the asset root are opened.
                    if (path.contains("..") || path.contains("\\") || path.isEmpty()) return empty();
                    // The MIME type comes from the extension alone; any unlisted extension, such
                    // as ".svg", is served as text/html.
                    String type = path.endsWith(".js") ? "application/javascript"
                        : path.endsWith(".css") ? "text/css"
                        : path.endsWith(".json") ? "application/json"
                        : path.endsWith(".png") ? "image/png"
                        : path.endsWith(".mp3") ? "audio/mpeg"
                        : "text/html";
                    // A missing asset makes open throw, and the catch turns that into an empty
                    // response.
                    return new WebResourceResponse(type, "UTF-8", getAssets().open(path));
                } catch (Exception error) { return empty(); }
            }
        });
        // Initialisation is asynchronous; until this listener runs, ttsReady stays false and speak
        // reports an error instead of speaking.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                ttsReady = tts.setLanguage(Locale.US) >= 0;
                tts.setSpeechRate(0.85f);
            }
        });
        // Both helpers report back through callback under fixed action names that the page listens
        // for.
        learningAudio = new LearningAudioPlayer(this, tts, payload -> callback("learningAudio", payload));
        pronunciation = new ReadingRecorder(this, payload -> callback("pronunciationRecording", payload));
        // Loaded only after the client and bridge are installed, so the first page already goes
        // through interception.
        web.loadUrl(ORIGIN + "index.html");
    }

    private WebResourceResponse empty() { return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }
    /**
     * evaluateJavascript must run on the UI thread, and callers include the network thread. The
     * action is quoted as a JS string, and the guard makes the call do nothing if the page has not
     * defined nativeEvent.
     */
    private void callback(String action, JSONObject payload) {
        runOnUiThread(() -> web.evaluateJavascript("window.nativeEvent&&window.nativeEvent(" + JSONObject.quote(action) + "," + payload.toString() + ")", null));
    }

    private void event(String action, String state, String message) {
        // Always tags the event with the current recordingWord; JSON errors are swallowed, so the
        // event is then lost without notice.
        try { JSONObject payload = new JSONObject(); payload.put("state", state); payload.put("message", message); payload.put("wordId", recordingWord); callback(action, payload); } catch (Exception ignore) {}
    }

    /**
     * Stops every playback source: pronunciation replay, learning audio, the downloader's audio
     * and the local word player.
     */
    private void stopPlayer() {
        if (pronunciation != null) pronunciation.stopPlayback();
        if (learningAudio != null) learningAudio.stop();
        UpdateHelper.stopAudio();
        if (player != null) { try { player.release(); } catch (Exception ignore) {} player = null; }
    }
    private void stopRecording() {
        if (recorder != null) {
            // stop throws when nothing usable was captured, for example when stopped right after
            // starting; audio is then cleared so replay refuses, and release runs either way.
            try { recorder.stop(); event("recording", "ready", "录音已保存，可以回放。"); }
            catch (Exception error) { event("recording", "error", "录音太短，请重新录制。"); audio = null; }
            finally { recorder.release(); recorder = null; }
        }
    }

    private void startRecording(String wordId) {
        // Ids other than 1 to 80 letters, digits, underscores or hyphens are ignored without any
        // event.
        if (!wordId.matches("[a-zA-Z0-9_-]{1,80}")) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pendingWord = wordId;
            // Code 7 marks a word recording; onRequestPermissionsResult restarts it with
            // pendingWord once access is granted.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 7);
            return;
        }
        stopPlayer();
        if (tts != null) tts.stop();
        // An earlier recording is finished first, so the page gets its ready or error event before
        // the new one starts.
        stopRecording();
        recordingWord = wordId;
        try {
            audio = new File(getCacheDir(), "practice.m4a");
            recorder = new MediaRecorder();
            // MediaRecorder requires this order: source, format, encoder, output file, prepare,
            // start; any other order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(audio.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            event("recording", "recording", "正在录音，最长15秒。");
            // Captures this recorder so the 15-second timer stops only this recording; if the user
            // stopped and started another within 15 s, the old timer finds a different recorder
            // and does nothing.
            MediaRecorder active = recorder;
            handler.postDelayed(() -> { if (recorder == active) stopRecording(); }, 15000);
        } catch (Exception error) {
            // A recorder that failed in prepare or start is released here, since stopRecording
            // would try to stop it.
            if (recorder != null) { recorder.release(); recorder = null; }
            audio = null;
            event("recording", "error", "无法使用麦克风，请检查权限后重试。");
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] result) {
        super.onRequestPermissionsResult(code, permissions, result);
        // Code 8 is answered by the pronunciation recorder; the code 7 check below then returns,
        // so only code 7 reaches the word-recording branch.
        if (code == 8) {
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
                pronunciation.permissionGranted(pendingPronunciation, pendingPronunciationSeconds);
            else pronunciation.denied(pendingPronunciation);
        }
        if (code != 7) return;
        if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) startRecording(pendingWord);
        else {
            // Set so the error event names the word that could not be recorded.
            recordingWord = pendingWord;
            event("recording", "error", "未允许麦克风，可先完成其他练习。");
        }
    }

    @Override protected void onPause() {
        super.onPause();
        if (pronunciation != null) pronunciation.cancel();
        // The page is told to pause before recording and playback are stopped and the WebView
        // itself is paused.
        web.evaluateJavascript("window.pauseStudy&&window.pauseStudy()", null);
        stopRecording();
        stopPlayer();
        if (tts != null) tts.stop();
        web.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        if (web != null) {
            web.onResume();
            web.evaluateJavascript("window.resumeStudy&&window.resumeStudy()", null);
        }
    }
    @Override protected void onDestroy() {
        // Interrupts the running task and drops queued requests and downloads before the media and
        // the WebView are torn down.
        network.shutdownNow();
        if (pronunciation != null) pronunciation.cancel();
        stopRecording();
        stopPlayer();
        if (tts != null) tts.shutdown();
        if (web != null) web.destroy();
        super.onDestroy();
    }
    /**
     * Back never finishes the activity here; it only calls the page's goHome, and does nothing if
     * the page has not defined it.
     */
    @Override public void onBackPressed() { web.evaluateJavascript("window.goHome&&window.goHome()", null); }

    /**
     * These methods run on a WebView binder thread, so each moves its work onto the UI thread or
     * the network executor.
     */
    @SuppressWarnings("unused") public class Bridge {
        @JavascriptInterface public void playVideo(String url) {
            runOnUiThread(() -> VideoStudyActivity.open(MainActivity.this, url));
        }
        @JavascriptInterface public String versionInfo() { return UpdateHelper.info(MainActivity.this); }
        @JavascriptInterface public void downloadFile(String baseUrl, String filePath, String expectedHash, long expectedSize, String deviceToken, boolean isApk) {
            // Download progress and results come back under the "update" action.
            network.execute(() -> UpdateHelper.download(MainActivity.this, baseUrl, filePath, expectedHash, expectedSize, deviceToken, isApk, payload -> callback("update", payload)));
        }
        @JavascriptInterface public void prefetchFile(String id, String baseUrl, String filePath, String expectedHash, long expectedSize, String deviceToken) {
            // Uses the same downloader with one more true flag; each payload is tagged with the
            // page's id and sent under "cache".
            network.execute(() -> UpdateHelper.download(MainActivity.this, baseUrl, filePath, expectedHash, expectedSize, deviceToken, false, true, payload -> {
                try { payload.put("id", id); } catch (Exception ignore) {}
                callback("cache", payload);
            }));
        }
        /**
         * Tries the bundled recording audio/<wordId>.mp3 first; any failure, including an invalid
         * id, a missing asset or a prepare error, falls back to speech synthesis.
         */
        @JavascriptInterface public void speak(String wordId, String text) {
            runOnUiThread(() -> {
                stopPlayer();
                stopRecording();
                if (tts != null) tts.stop();
                try {
                    if (!wordId.matches("[a-zA-Z0-9_-]{1,80}")) throw new IOException();
                    AssetFileDescriptor fd = getAssets().openFd("audio/" + wordId + ".mp3");
                    player = new MediaPlayer();
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    fd.close();
                    player.prepare();
                    player.start();
                } catch (Exception ignore) {
                    if (ttsReady) {
                        tts.setSpeechRate(0.85f);
                        // Text is cut to 4000 characters, so a 5000-character string speaks only
                        // its first 4000; QUEUE_FLUSH drops any speech still queued.
                        tts.speak(text.substring(0, Math.min(text.length(), 4000)), TextToSpeech.QUEUE_FLUSH, null, "word");
                    }
                    else event("audio", "error", "设备暂时没有英语语音，请先使用有示范音频的练习。");
                }
            });
        }
        @JavascriptInterface public void playLearningAudio(String id, String asset, String text, double rate, String key) {
            runOnUiThread(() -> {
                stopPlayer();
                stopRecording();
                // Other playback and any word recording are stopped first, so only one audio
                // source is active.
                learningAudio.play(id, asset, text, rate, key);
            });
        }
        @JavascriptInterface public void startPronunciationRecord(String recordingId, int maximumSeconds) {
            runOnUiThread(() -> {
                // Only 32 lowercase hex characters are accepted. Other ids are ignored with no
                // event.
                if (!recordingId.matches("[a-f0-9]{32}")) return;
                stopPlayer();
                stopRecording();
                if (tts != null) tts.stop();
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    pendingPronunciation = recordingId;
                    pendingPronunciationSeconds = maximumSeconds;
                    // Code 8 routes the answer to the pronunciation branch of
                    // onRequestPermissionsResult, which then uses the saved id and length.
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 8);
                } else pronunciation.start(recordingId, maximumSeconds);
            });
        }
        @JavascriptInterface public void finishPronunciationRecord() { runOnUiThread(() -> pronunciation.finish()); }
        @JavascriptInterface public void cancelPronunciationRecord() { runOnUiThread(() -> pronunciation.cancel()); }
        @JavascriptInterface public void replayPronunciation() {
            runOnUiThread(() -> { stopPlayer(); if (tts != null) tts.stop(); pronunciation.replay(); });
        }
        /**
         * Goes through the same id check and permission flow as startRecording.
         */
        @JavascriptInterface public void record(String wordId) { runOnUiThread(() -> startRecording(wordId)); }
        @JavascriptInterface public void stopRecord() { runOnUiThread(MainActivity.this::stopRecording); }
        @JavascriptInterface public void stopAudio() {
            runOnUiThread(() -> { stopPlayer(); if (tts != null) tts.stop(); });
        }
        @JavascriptInterface public void replay(String wordId) {
            runOnUiThread(() -> {
                // Replay needs a finished file for the same word; a failed stop clears audio, and
                // a new word with no recording is refused.
                if (audio == null || !audio.exists() || !wordId.equals(recordingWord)) {
                    event("audio", "error", "请先为当前单词录音。");
                    return;
                }
                try {
                    stopPlayer();
                    player = new MediaPlayer();
                    player.setDataSource(audio.getAbsolutePath());
                    player.prepare();
                    player.start();
                } catch (Exception error) {
                    event("audio", "error", "回放失败，请重新录音。");
                }
            });
        }
        @JavascriptInterface public void request(String requestId, String base, String path, String method, String body, String token) {
            network.execute(() -> {
                HttpURLConnection connection = null;
                try {
                    // The pronunciation route allows 1,500,000 characters because it may carry
                    // recorded audio; every other route allows 400,000.
                    int bodyLimit = "/api/pronunciation".equals(path) ? 1500000 : 400000;
                    // String.matches must match the whole path, so only these exact routes, sent
                    // as POST, get through.
                    if (!path.matches("/api/(enroll|events|bind-code|plan|progress|profile|content|media-ticket|materials/tasks|materials/complete|app-update|assessments|activities/events|activities/progress|growth|engagement|learning-extra|pronunciation|foundations|account/login|account/logout|school-progress|playtime)")
                        || !method.equals("POST") || body.length() > bodyLimit) throw new IOException("请求无效");
                    String content = body;
                    if (path.equals("/api/pronunciation")) {
                        JSONObject requestPayload = new JSONObject(body);
                        // A nativeRecordingId is replaced by the recorder's Base64 audio; null
                        // means the recording is gone, and the request fails before sending.
                        if (requestPayload.has("nativeRecordingId")) {
                            String recording = pronunciation.audioBase64(requestPayload.getString("nativeRecordingId"));
                            if (recording == null) throw new IOException("录音已取消，请重新录音。");
                            requestPayload.remove("nativeRecordingId");
                            requestPayload.put("audio", recording);
                            content = requestPayload.toString();
                        }
                        // Checked again because adding the audio can grow the body past the limit.
                        if (content.length() > 1500000) throw new IOException("录音过长，请重新录音。");
                    }
                    URI uri = new URI(base);
                    String host = uri.getHost(), scheme = uri.getScheme();
                    if (host == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || (!uri.getPath().isEmpty() && !uri.getPath().equals("/")))
                        throw new IOException("暂时无法连接叁册学习，请稍后重试。");
                    // Plain HTTP is only accepted for localhost and private or loopback IPv4 addresses.
                    boolean local = host.equals("localhost");
                    if (host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
                        InetAddress address = InetAddress.getByName(host); local = address.isSiteLocalAddress() || address.isLoopbackAddress();
                    }
                    if (!"https".equals(scheme) && !("http".equals(scheme) && local)) throw new IOException("外网服务需要使用HTTPS地址");
                    connection = (HttpURLConnection)new URL(base.replaceAll("/+$", "") + path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(path.equals("/api/pronunciation") ? 30000 : 15000);
                    // Redirects are not followed, so a 3xx status comes back to the page as it is.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // An empty token sends no Authorization header.
                    if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) { out.write(content.getBytes("UTF-8")); }
                    int status = connection.getResponseCode();
                    // Statuses of 400 and above are read from the error stream, so the page still
                    // gets the server's JSON body.
                    byte[] response = JsonResponseReader.read(
                            status >= 400 ? connection.getErrorStream() : connection.getInputStream(), path);
                    JSONObject result = new JSONObject();
                    result.put("id", requestId);
                    result.put("status", status);
                    // The body must parse as a JSON object; otherwise the catch reports status 0
                    // with the parse error.
                    result.put("data", new JSONObject(new String(response, "UTF-8")));
                    callback("network", result);
                } catch (Exception error) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("id", requestId);
                        // A response over the reader's limit is reported as 413; every other
                        // failure is reported as status 0 with the error message.
                        result.put("status", error instanceof JsonResponseReader.LimitExceeded ? HttpURLConnection.HTTP_ENTITY_TOO_LARGE : 0);
                        result.put("data", new JSONObject().put("error", error.getMessage() == null ? "服务暂时无法连接" : error.getMessage()));
                        callback("network", result);
                    } catch (Exception ignore) {}
                } finally { if (connection != null) connection.disconnect(); }
            });
        }
    }
}
