/*
 * Plays one demonstration clip per request id and reports how it ended as a JSON status. The clip
 * comes from a cached download when a key is given, otherwise from a bundled asset. When that
 * audio cannot be prepared, the given text is spoken with text-to-speech in US English instead.
 * Only the id held in current can report, and finish is the single path that does so, so each
 * request reports at most once. Text-to-speech callbacks are posted to the UI thread before they
 * reach finish.
 */
package cn.elnonex.academy;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

final class LearningAudioPlayer {
    /**
     * Receiver for status reports; if building the JSON object fails, the report is dropped
     * silently.
     */
    interface Result {
        void send(JSONObject value);

        /** Sends one request's id with its state and message. */
        default void send(String id, String state, String message) {
            try {
                JSONObject item = new JSONObject();
                item.put("id", id);
                item.put("state", state);
                item.put("message", message);
                send(item);
            } catch (Exception ignored) {}
        }
    }

    private final Activity activity;
    private final TextToSpeech tts;
    private final Result result;
    private MediaPlayer player;
    /**
     * Id of the request now playing, or empty when idle; finish compares incoming ids against it.
     */
    private String current = "";

    LearningAudioPlayer(Activity activity, TextToSpeech tts, Result result) {
        this.activity = activity;
        this.tts = tts;
        this.result = result;
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            // A callback for an utterance that is no longer current is ignored by finish.
            @Override public void onDone(String id) { activity.runOnUiThread(() -> finish(id, "done", "")); }
            @Override public void onError(String id) { activity.runOnUiThread(() -> finish(id, "error", "设备暂时无法朗读，请重试。")); }
        });
    }

    void stop() {
        // An interrupted request still reports once, as an error.
        if (!current.isEmpty()) finish(current, "error", "示范已停止。");
        current = "";
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        // Stopping speech after current is cleared means any callback from the stopped utterance
        // finds no match.
        if (tts != null) tts.stop();
    }

    private void finish(String id, String state, String message) {
        // Clearing current before sending means a later completion or error for the same id is
        // ignored.
        if (!id.equals(current)) return;
        current = "";
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        result.send(id, state, message);
    }

    void play(String id, String asset, String text, double rate, String key) {
        stop();
        // A null id leaves everything stopped and reports nothing.
        if (id == null) return;
        current = id;
        String spoken = text == null ? "" : text;
        String file = asset == null ? "" : asset;
        String cacheKey = key == null ? "" : key;
        // The id is made current before these checks so the error below passes finish's guard. For
        // example, a rate of 1.2 fails the upper limit of 1.05 and is reported as an error without
        // playing.
        if (!id.matches("learn_play_[a-f0-9]{32}") || spoken.length() > 4000 || Double.isNaN(rate) || Double.isInfinite(rate) || rate < 0.6 || rate > 1.05) {
            finish(id, "error", "朗读参数无效");
            return;
        }
        try {
            player = new MediaPlayer();
            // A non-empty cache key takes precedence, and the asset name is then unused.
            if (!cacheKey.isEmpty()) {
                // Each IOException here sends control to the catch block, which releases the
                // player and falls back to speech.
                if (!cacheKey.matches("[a-f0-9]{64}")) throw new IOException();
                File cached = new File(activity.getCacheDir(), "downloads/" + cacheKey + ".mp3");
                if (!cached.isFile()) throw new IOException();
                player.setDataSource(cached.getAbsolutePath());
            } else {
                if (!file.matches("[a-zA-Z0-9_-]{1,80}")) throw new IOException();
                // The descriptor's offset and length point the player at the asset inside the
                // package; try-with-resources closes the descriptor once the data source is set.
                try (AssetFileDescriptor descriptor = activity.getAssets().openFd("audio/" + file + ".mp3")) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            }
            player.setOnCompletionListener(value -> finish(id, "done", ""));
            player.setOnErrorListener((value, what, extra) -> {
                finish(id, "error", "示范暂未播放成功，请重新点击。");
                return true;
            });
            // PlaybackParams are applied after prepare, and the speed uses the rate validated
            // above.
            player.prepare();
            player.setPlaybackParams(new PlaybackParams().setPitch(1f).setSpeed((float) rate));
            player.start();
        } catch (Exception e) {
            if (player != null) {
                try { player.release(); } catch (Exception ignored) {}
                player = null;
            }
            if (spoken.isEmpty()) {
                finish(id, "error", "示范音频暂不可用，请重新点击。");
                return;
            }
            // Fall back to text-to-speech when the recorded audio cannot be played
            tts.setLanguage(Locale.US);
            tts.setSpeechRate((float) rate);
            // The id is passed as the utterance id so that the progress callbacks can match it
            // against current.
            if (tts.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.ERROR) {
                finish(id, "error", "请先安装或启用设备英语语音。");
            }
        }
    }
}
