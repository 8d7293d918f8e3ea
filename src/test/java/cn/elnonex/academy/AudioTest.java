/*
 * Checks the bridge's speech and learning-audio calls against Robolectric's text-to-speech,
 * reading results from the events the page would receive. Each test brings the speech engine up
 * through speech, with or without a US English voice. The main looper is idled before events are
 * read, so that anything posted to the main thread has run.
 */
package cn.elnonex.academy;

import android.os.Looper;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioTest extends Harness {
    /**
     * A learn_play_ prefix followed by 32 hexadecimal characters. The shorter learn_play_123 in
     * the refusal test is rejected.
     */
    static final String ID = "learn_play_0123456789abcdef0123456789abcdef";

    @Test public void speakWithoutClipSpeaksUsEnglishAndStopAudioStopsIt() {
        ShadowTextToSpeech tts = speech(true);
        bridge.speak("apple", "apple");
        assertEquals("apple", tts.getLastSpokenText());
        assertEquals(Locale.US, tts.getCurrentLanguage());
        assertFalse(tts.isStopped());
        bridge.stopAudio();
        assertTrue(tts.isStopped());
    }

    @Test public void speakWithoutEnglishVoiceIsAnAudioError() throws Exception {
        speech(false);
        bridge.speak("apple", "apple");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("设备暂时没有英语语音，请先使用有示范音频的练习。", last("audio").getString("message"));
    }

    @Test public void learningAudioRefusesBadIdOrRate() throws Exception {
        speech(true);
        bridge.playLearningAudio("learn_play_123", "apple", "apple", 0.85, "");
        bridge.playLearningAudio(ID, "apple", "apple", 1.2, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events("learningAudio").size());
        for (JSONObject event : events("learningAudio")) assertEquals("朗读参数无效", event.getString("message"));
        // The bad-rate call's event carries its own id, so refused calls are still reported for
        // each id.
        assertEquals(ID, last("learningAudio").getString("id"));
    }

    @Test public void learningAudioSpeaksWithoutClipAndReportsEachIdOnce() throws Exception {
        ShadowTextToSpeech tts = speech(true);
        // Replacing every 0 with f gives a second valid id. Starting the second play interrupts
        // the first, which must end as one error event, while the second ends done: two events in
        // all.
        bridge.playLearningAudio(ID.replace('0', 'f'), "apple", "An apple", 0.85, "");
        bridge.playLearningAudio(ID, "apple", "An apple a day", 0.85, "");
        assertEquals("An apple a day", tts.getLastSpokenText());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events("learningAudio").size());
        JSONObject interrupted = events("learningAudio").get(0);
        assertEquals(ID.replace('0', 'f'), interrupted.getString("id"));
        assertEquals("error", interrupted.getString("state"));
        assertEquals(ID, last("learningAudio").getString("id"));
        assertEquals("done", last("learningAudio").getString("state"));
    }

    @Test public void versionInfoReadsTheManifest() throws Exception {
        JSONObject info = new JSONObject(bridge.versionInfo());
        assertEquals(1, info.getInt("versionCode"));
        assertEquals("1.0", info.getString("versionName"));
        // downloadProgress being true tells the page that this build sends download progress.
        assertTrue(info.getBoolean("downloadProgress"));
    }
}
