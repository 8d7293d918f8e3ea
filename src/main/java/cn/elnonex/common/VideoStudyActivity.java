/*
 * Plays a video full screen. open starts this activity with the address in the url extra. onCreate
 * builds a VideoView with system media controls anchored to it, then parses that extra and starts
 * playback at once.
 */
package cn.elnonex.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a study video full screen, with the system's playback controls.
 */
public final class VideoStudyActivity extends Activity {
    public static void open(Activity activity, String url) {
        activity.startActivity(new Intent(activity, VideoStudyActivity.class).putExtra("url", url));
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        VideoView video = new VideoView(this);
        MediaController controls = new MediaController(this);
        controls.setAnchorView(video);
        video.setMediaController(controls);
        setContentView(video);
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        video.start();
    }
}
