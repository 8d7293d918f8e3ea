/*
 * Microphone stand-in for Robolectric, which records nothing: when a MediaRecorder stops, its
 * output file gets the bytes of the sample file named by the system property "microphone". With
 * no sample, stop() fails as a device's does when nothing was captured.
 */
package cn.elnonex.stubs;

import android.media.MediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    @Implementation @Override protected void stop() {
        super.stop();
        File sample = new File(System.getProperty("microphone", ""));
        try {
            if (!sample.isFile()) throw new IllegalStateException("no sample");
            Files.copy(sample.toPath(), new File(getOutputPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception error) { throw new RuntimeException("stop failed", error); }
    }
}
