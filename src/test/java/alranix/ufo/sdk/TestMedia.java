package alranix.ufo.sdk;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Test input made here: H.264 and JPEG frames as the camera sends them, and recordings, by Debian's ffmpeg. */
public final class TestMedia {
    private TestMedia() {
    }

    static void ffmpeg(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("ffmpeg failed: " + command);
    }

    /** A test pattern video of the given length, encoded to H.264 into the file its name gives. */
    public static File recording(File file, int width, int height, int seconds) throws Exception {
        file.getParentFile().mkdirs();
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25", "-t", String.valueOf(seconds),
                "-pix_fmt", "yuv420p", "-c:v", "libx264", "-g", "25", file.getAbsolutePath());
        return file;
    }

    /** H.264 access units in Annex B, each NAL unit after 00 00 00 01; a key frame holds its SPS and PPS. */
    public static List<byte[]> h264Frames(int width, int height, int count) throws Exception {
        File raw = File.createTempFile("frames", ".h264");
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25", "-frames:v", String.valueOf(count),
                "-pix_fmt", "yuv420p", "-c:v", "libx264", "-profile:v", "baseline", "-g", "25",
                "-f", "h264", raw.getAbsolutePath());
        byte[] data = Files.readAllBytes(raw.toPath());
        raw.delete();
        List<byte[]> frames = new ArrayList<>();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int start = -1;
        for (int i = 0; i <= data.length; i++) {
            boolean code = i + 3 <= data.length && data[i] == 0 && data[i + 1] == 0 && i + 2 < data.length && data[i + 2] == 1;
            if (code || i == data.length) {
                if (start >= 0) {
                    int end = i == data.length ? i : (i > 0 && data[i - 1] == 0 ? i - 1 : i);
                    frame.write(new byte[]{0, 0, 0, 1}, 0, 4);
                    frame.write(data, start, end - start);
                    int type = data[start] & 0x1F;
                    if (type == 1 || type == 5) {
                        frames.add(frame.toByteArray());
                        frame.reset();
                    }
                }
                start = i + 3;
                i += 2;
            }
        }
        return frames;
    }

    /** Whole JPEG images, a frame counter drawn on each. */
    public static List<byte[]> jpegFrames(int width, int height, int count) throws Exception {
        List<byte[]> frames = new ArrayList<>();
        for (int n = 0; n < count; n++) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(40, 80, 160));
            g.fillRect(0, 0, width, height);
            g.setColor(Color.WHITE);
            g.drawString("frame " + n, 20, 40);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            frames.add(out.toByteArray());
        }
        return frames;
    }
}
