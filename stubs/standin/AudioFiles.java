/*
 * Stand-in for the device's media decoder as far as the app asks it: Robolectric's MediaPlayer
 * prepares only what it has media info for. This gives it each .m4a file's real duration, read
 * from the file's movie header ('moov'/'mvhd'), whether the app opens it by path or by descriptor.
 */
package standin;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class AudioFiles {
    private static final String DURATION = "duration:";

    /** Registers the durations with Robolectric's MediaPlayer; call before each test. */
    public static void install() {
        DataSource.setFileDescriptorTransform(AudioFiles::describe);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            long duration = -1;
            if (name.startsWith(DURATION)) {
                duration = Long.parseLong(name.substring(DURATION.length(), name.indexOf('@')));
            } else {
                try (RandomAccessFile file = new RandomAccessFile(name, "r")) {
                    duration = durationMs(file.getChannel());
                } catch (IOException e) {
                    duration = -1;
                }
            }
            return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) duration, 0);
        });
    }

    /** Names a descriptor's data source by the duration of the file it reads. */
    private static String describe(FileDescriptor fd, long offset) {
        long duration;
        try {
            duration = durationMs(new FileInputStream(fd).getChannel());
        } catch (IOException e) {
            duration = -1;
        }
        return DURATION + duration + "@" + System.identityHashCode(fd) + ":" + offset;
    }

    /** The duration in the movie header, found by walking the boxes without moving the file's position. */
    public static long durationMs(FileChannel channel) throws IOException {
        long end = channel.size();
        long position = 0;
        while (position + 8 <= end) {
            ByteBuffer header = ByteBuffer.allocate(8);
            channel.read(header, position);
            long size = header.getInt(0) & 0xffffffffL;
            String type = new String(header.array(), 4, 4, "ISO-8859-1");
            if (type.equals("moov")) {
                end = position + size;
                position += 8;
                continue;
            }
            if (type.equals("mvhd")) {
                ByteBuffer box = ByteBuffer.allocate(32);
                channel.read(box, position + 8);
                if (box.get(0) == 1) {
                    return box.getLong(24) * 1000 / (box.getInt(20) & 0xffffffffL);
                }
                return (box.getInt(16) & 0xffffffffL) * 1000 / (box.getInt(12) & 0xffffffffL);
            }
            if (size < 8) {
                return -1;
            }
            position += size;
        }
        return -1;
    }

    private AudioFiles() {
    }
}
