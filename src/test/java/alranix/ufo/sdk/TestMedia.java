package alranix.ufo.sdk;

import java.io.File;

/** Test recordings, made by Debian's ffmpeg. */
public final class TestMedia {
    private TestMedia() {
    }

    /** A test pattern video of the given length, encoded to H.264 into the file its name gives. */
    public static File recording(File file, int width, int height, int seconds) throws Exception {
        file.getParentFile().mkdirs();
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=" + width + "x" + height + ":rate=25", "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p",
                "-c:v", "libx264", "-g", "25", file.getAbsolutePath()).inheritIO().start();
        if (ffmpeg.waitFor() != 0) throw new IllegalStateException("ffmpeg could not make " + file);
        return file;
    }
}
