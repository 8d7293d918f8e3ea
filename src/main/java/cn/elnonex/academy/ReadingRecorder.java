package cn.elnonex.academy;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Records one pronunciation at a time into the cache, keeps it for replay and upload, and reports
 * each step through result with the recording's id.
 */
final class ReadingRecorder {
    private final Activity activity;
    private final LearningAudioPlayer.Result result;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile MediaRecorder recorder;
    private MediaPlayer player;
    // The id of the running or kept recording, and its file; file is null when there is none.
    private volatile String id = "";
    private volatile File file;

    ReadingRecorder(Activity activity, LearningAudioPlayer.Result result) {
        this.activity = activity;
        this.result = result;
    }

    void start(String id, int maximumSeconds) {
        // A new recording replaces the one before it.
        cancel();
        this.id = id;
        file = new File(activity.getCacheDir(), "pronunciation-" + id + ".m4a");
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            result.send(id, "recording", "正在录音，最长" + maximumSeconds + "秒。");
            // As in MainActivity, the timer only stops the recorder it was started for.
            MediaRecorder active = recorder;
            handler.postDelayed(() -> { if (recorder == active) finish(); }, maximumSeconds * 1000L);
        } catch (Exception error) {
            if (recorder != null) { recorder.release(); recorder = null; }
            file.delete();
            file = null;
            result.send(id, "error", "无法使用麦克风，请检查权限后重试。");
        }
    }

    void permissionGranted(String id, int maximumSeconds) { start(id, maximumSeconds); }

    void denied(String id) { result.send(id, "error", "未允许麦克风，可先完成其他练习。"); }

    void finish() {
        if (recorder == null) return;
        // stop() throws when nothing usable was captured; that file is not kept.
        try { recorder.stop(); result.send(id, "ready", "录音已完成，可以回放或提交。"); }
        catch (Exception error) { file.delete(); file = null; result.send(id, "error", "录音太短，请重新录制。"); }
        finally { recorder.release(); recorder = null; }
    }

    void cancel() {
        stopPlayback();
        boolean ran = file != null;
        if (recorder != null) {
            try { recorder.stop(); } catch (Exception ignored) {}
            recorder.release();
            recorder = null;
        }
        if (file != null) file.delete();
        file = null;
        if (ran) result.send(id, "cancelled", "录音已取消。");
    }

    void replay() {
        stopPlayback();
        if (recorder != null || file == null || !file.isFile()) {
            result.send(id, "error", "请先完成录音。");
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            player.start();
        } catch (Exception error) {
            stopPlayback();
            result.send(id, "error", "回放失败，请重新录音。");
        }
    }

    void stopPlayback() {
        if (player != null) { try { player.release(); } catch (Exception ignored) {} player = null; }
    }

    /**
     * Runs on the network thread. Returns null unless id names the kept recording.
     */
    String audioBase64(String id) {
        File kept = file;
        if (kept == null || recorder != null || !id.equals(this.id)) return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(kept))) {
            byte[] data = new byte[(int) kept.length()];
            in.readFully(data);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception error) { return null; }
    }
}
