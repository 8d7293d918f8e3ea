/*
 * Checks pronunciation recording and word-practice recording through the bridge. Before each test,
 * the microphone property points at a file of seven known bytes, and it is cleared afterwards. The
 * upload test expects the recording's Base64 to equal those bytes. Tests read the last
 * pronunciationRecording event through state, answer the permission request through
 * answerPermission, and upload with a request that names the recording id.
 */
package cn.elnonex.academy;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class PronunciationTest extends Harness {
    static final String ID = "0123456789abcdef0123456789abcdef";
    static final byte[] SAMPLE = {1, 2, 3, 4, 5, 6, 7};

    @Before public void microphone() throws Exception {
        File sample = folder.newFile("sample.m4a");
        Files.write(sample.toPath(), SAMPLE);
        System.setProperty("microphone", sample.getPath());
    }

    @After public void noMicrophone() { System.clearProperty("microphone"); }

    void answerPermission(int code, boolean allow) {
        // The request code tells which flow asked: these tests use 8 for pronunciation recording
        // and 7 for word practice.
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (allow) shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    String state() throws Exception {
        // Idling first runs the events posted to the main thread. Every event checked must carry
        // the one test id.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject event = last("pronunciationRecording");
        assertEquals(ID, event.getString("id"));
        return event.getString("state");
    }

    /** Sends the recording of ID to the study-server stand-in as the page does; returns the network event. */
    JSONObject upload() throws Exception {
        // The body names the recording only by nativeRecordingId; the received body checked below
        // carries the audio in its place.
        bridge.request("u", serve(), "/api/pronunciation", "POST", "{\"nativeRecordingId\":\"" + ID + "\"}", "");
        settle();
        return last("network");
    }

    @Test public void permissionAskedThenRecordsForTheSecondsGiven() throws Exception {
        bridge.startPronunciationRecord(ID, 3);
        answerPermission(8, true);
        assertEquals("recording", state());
        // With a three-second limit, the recording is still running at 2.9 seconds and ready by
        // 3.1, because the delayed finish fires at 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals("recording", state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("ready", state());
    }

    @Test public void finishedRecordingIsUploadedAsBase64() throws Exception {
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.startPronunciationRecord(ID, 15);
        bridge.finishPronunciationRecord();
        assertEquals("ready", state());
        JSONObject received = upload().getJSONObject("data").getJSONObject("received");
        // Seven bytes encoded with NO_WRAP give one unbroken string.
        assertEquals(Base64.encodeToString(SAMPLE, Base64.NO_WRAP), received.getString("audio"));
        assertFalse(received.has("nativeRecordingId"));
    }

    @Test public void cancelledRecordingIsNotUploadedAndRefusalIsAnError() throws Exception {
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.startPronunciationRecord(ID, 15);
        bridge.cancelPronunciationRecord();
        assertEquals("cancelled", state());
        // Cancelling deletes the file, so the upload is answered with an error instead of audio.
        assertEquals("录音已取消，请重新录音。", upload().getJSONObject("data").getString("error"));
        // Denying the permission makes start ask again, and the refusal ends as an error event for
        // the same id.
        shadowOf(activity).denyPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.startPronunciationRecord(ID, 15);
        answerPermission(8, false);
        assertEquals("error", state());
    }

    @Test public void wordPracticeRecordsAndReplaysOnlyTheCurrentWord() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer created is collected so the test can inspect the newest one's source
        // and state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        bridge.record("apple");
        answerPermission(7, true);
        bridge.stopRecord();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ready", last("recording").getString("state"));
        bridge.replay("apple");
        assertEquals(DataSource.toDataSource(new File(activity.getCacheDir(), "practice.m4a").getPath()), players.get(players.size() - 1).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        // Replaying a word other than the one recorded plays nothing and reports an audio error.
        bridge.replay("pear");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先为当前单词录音。", last("audio").getString("message"));
    }
}
