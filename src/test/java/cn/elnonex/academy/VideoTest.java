/*
 * playVideo starts VideoStudyActivity with the address in its intent. The activity, built from
 * that intent, shows it in the VideoView that is the first child of its content root.
 */
package cn.elnonex.academy;

import android.content.Intent;
import android.widget.VideoView;

import cn.elnonex.common.VideoStudyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VideoTest extends Harness {
    @Test public void playVideoOpensTheVideoActivityOnTheAddress() {
        bridge.playVideo("https://example.com/lesson.mp4");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoStudyActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so the activity is built from it by hand.
        VideoStudyActivity video = Robolectric.buildActivity(VideoStudyActivity.class, started).setup().get();
        VideoView view = (VideoView) ((android.view.ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/lesson.mp4", shadowOf(view).getVideoURIString());
    }
}
