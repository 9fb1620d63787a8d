/*
 * Stand-in for the device's microphone. Robolectric's MediaRecorder writes no output file; this
 * shadow of it writes, when a recording stops, a real short AAC .m4a (tone.m4a beside this file, a
 * one-second tone made once with Debian's ffmpeg) to the output file, as the recorder would.
 */
package standin;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@Implements(MediaRecorder.class)
public class MicrophoneStandIn extends ShadowMediaRecorder {
    /** The sample that each recorded segment is. */
    public static final File SAMPLE = new File("stubs/standin/tone.m4a").getAbsoluteFile();

    private String mOutputPath;

    @Implementation
    @Override
    protected void setOutputFile(String path) {
        mOutputPath = path;
        super.setOutputFile(path);
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try {
            Files.copy(SAMPLE.toPath(), Paths.get(mOutputPath), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
