/*
 * Helpers the tests share. recording() runs the external ffmpeg tool to write an H.264
 * test-pattern video, and hardwareView() registers a Robolectric MediaCodec decoder for video/avc
 * that counts frames, then returns a VTextureView that already has a surface.
 */
package alranix.ufo.sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;

import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import alranix.ufo.sdk.view.VTextureView;

/** Test recordings, made by Debian's ffmpeg, and a view for the hardware decoder. */
public final class TestMedia {
    private TestMedia() {
    }

    /** A test pattern video of the given length, encoded to H.264 into the file its name gives. */
    public static File recording(File file, int width, int height, int seconds) throws Exception {
        file.getParentFile().mkdirs();
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=" + width + "x" + height + ":rate=25", "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p",
                "-c:v", "libx264", "-g", "25", file.getAbsolutePath()).inheritIO().start();
        // A nonzero exit code means no usable file, so the test stops here instead of reading a
        // broken one.
        if (ffmpeg.waitFor() != 0) throw new IllegalStateException("ffmpeg could not make " + file);
        return file;
    }

    /** A VTextureView with a surface, its H.264 frames counted in decoded by a stand-in hardware decoder. */
    public static VTextureView hardwareView(Context context, AtomicInteger decoded) {
        // Every buffer the decoder is handed adds one to decoded; setting position to limit marks
        // the whole input as consumed.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            decoded.incrementAndGet();
            in.position(in.limit());
        }));
        VTextureView texture = new VTextureView(context, null);
        // The view is given a SurfaceTexture so it already has a surface for the SDK's hardware
        // decoder to draw to.
        texture.setSurfaceTexture(new SurfaceTexture(0));
        return texture;
    }
}
