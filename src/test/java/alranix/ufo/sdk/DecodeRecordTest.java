/*
 * Drives UFOSDK's decode and record paths directly through its onData and onVideoInfoChange entry
 * points under Robolectric, with no network link. Each test feeds built frames or command packets
 * into the singleton SDK, then waits on the video callback, on files written to disk, or on the
 * SDK's private threads read by reflection. Frames come from camera.Camera's makeH264 and jpeg
 * helpers. tearDown closes any recording and sends a file-state 0 command, so every test starts
 * with video closed and nothing recording.
 */
package alranix.ufo.sdk;

import static alranix.ufo.sdk.LiveCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import alranix.ufo.sdk.codec.FFGLPlayer;
import alranix.ufo.sdk.media.FFmpegDecoderThread;
import camera.Camera;
import alranix.ufo.sdk.stream.BitUtil;
import alranix.ufo.sdk.view.GLRGBView;
import alranix.ufo.sdk.view.VTextureView;

@RunWith(RobolectricTestRunner.class)
public class DecodeRecordTest {
    /**
     * UFOSDK is a process-wide singleton, so whatever one test leaves open carries into the next;
     * tearDown exists to undo that.
     */
    private final UFOSDK sdk = UFOSDK.shareInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    /** A GL view that keeps the size of the last frame it was given. */
    static class SizeView extends GLRGBView {
        /**
         * Written by whatever thread calls displayVideo and polled by the test thread in waitFor,
         * so volatile makes the new size visible to the poll.
         */
        volatile int width, height;

        SizeView(Context context) {
            super(context, null);
        }

        @Override
        public void displayVideo(long dataPtr, int width, int height) {
            this.width = width;
            this.height = height;
            // The size is stored before delegating, so the view still renders as a plain GLRGBView
            // would.
            super.displayVideo(dataPtr, width, height);
        }
    }

    /**
     * One onData call per frame, 40 ms apart, which is about 25 frames a second; the 50 frames of
     * a stream therefore span about 2 s, and the duration check below depends on that.
     */
    private void push(int kind, List<byte[]> frames) throws InterruptedException {
        for (byte[] frame : frames) {
            sdk.onData(kind, 0, frame, frame.length);
            Thread.sleep(40);
        }
    }

    /** The camera's command packet with this code and state, as the parser hands it on. */
    private void command(int code, int state) {
        // The four-byte body is all zeros; only the code and state matter to these tests.
        byte[] packet = BitUtil.buildPacket((short) code, (byte) state, new byte[4]);
        sdk.onData(100, 0, packet, packet.length);
    }

    /**
     * Reads a private Thread field by name so a test can join it and check that it ended; a field
     * that is unset yields null.
     */
    private Thread sdkThread(String name) throws Exception {
        Field field = UFOSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Thread) field.get(sdk);
    }

    @After
    public void tearDown() {
        // closeRecord runs first so a recording left open by a failed test is ended before video
        // stops.
        sdk.closeRecord();
        // the camera's file state 0 stops decoding and leaves the video closed, as a new process has it
        byte[] stop = BitUtil.buildPacket((short) 0x8F46, (byte) 0, new byte[4]);
        sdk.onData(100, 0, stop, stop.length);
        // Clearing the callback keeps a later test's frames out of this test's lists.
        sdk.setSDKCallback(null);
    }

    @Test
    public void framesAreDecodedAndRecordedAsTheSdkJoinsThem() throws Exception {
        List<int[]> sizes = new CopyOnWriteArrayList<>();
        sdk.setSDKCallback(new UFOSDK.UFOSDKCallback() {
            @Override public void connectStateChange(boolean connected) {
            }

            @Override public void onVideoData(long timestamp, byte[] data, int width, int height) {
                // Only calls with a nonzero first argument are counted, so the list holds decoded
                // pictures; SdkTest shows the Super views' raw JPEG hand-off arriving with 0.
                if (timestamp != 0) sizes.add(new int[]{width, height});
            }
        });
        sdk.setFileDirectory("FCarTest");
        // Video is opened before any codec or resolution is known; the per-stream
        // onVideoInfoChange calls below supply them.
        sdk.openVideo(0, new GLRGBView(context, null));
        List<byte[]> jpegs = new ArrayList<>();
        for (int n = 0; n < 50; n++) jpegs.add(Camera.jpeg(n));
        // codec, packet type, frames, file type, resolution index, size
        Object[][] streams = {{1, 96, Camera.makeH264().subList(0, 50), ".mp4", 2, "1280x720"}, {0, 101, jpegs, ".avi", 1, "640x480"}};
        for (Object[] stream : streams) {
            List<byte[]> frames = (List<byte[]>) stream[2];
            sizes.clear();
            // Codec and resolution are set before any frame of this stream arrives, so the decoder
            // is chosen for the new format.
            sdk.onVideoInfoChange((Integer) stream[0], (Integer) stream[4]);
            // Five frames are enough to prove decoding; every size reported must match the row's
            // expected size, not just the first.
            push((Integer) stream[1], frames.subList(0, 5));
            waitFor("decoded frames", () -> !sizes.isEmpty());
            for (int[] size : sizes) assertEquals(stream[5], size[0] + "x" + size[1]);

            // Recording can only start now that a frame size is known, as the second test shows by
            // refusing it before.
            assertTrue(sdk.openRecord(25));
            Thread.sleep(200);
            push((Integer) stream[1], frames);
            // The 300 ms pause lets the last pushed frames reach the recorder before closeRecord
            // ends the file.
            Thread.sleep(300);
            sdk.closeRecord();
            // getRecordFiles lists the newest file first, so index 0 is the file just written.
            File video = sdk.getRecordFiles().get(0);
            assertTrue(video.getName().endsWith((String) stream[3]));
            // The thumbnail shares the video's base name, for example x.mp4 gives x.jpg; the regex
            // replaces only the final extension.
            File thumbnail = new File(video.getPath().replaceAll("\\.\\w+$", ".jpg"));
            waitFor("the thumbnail", thumbnail::exists);

            SizeView view = new SizeView(context);
            FFGLPlayer player = new FFGLPlayer(view);
            Thread.sleep(300);
            // start must return 0 for the recorded file to count as playable.
            assertEquals(0, player.start(video.getPath()));
            // 50 frames at 25 per second is 2000 ms, allowed to be off by up to 100 ms.
            assertEquals(2000, player.getDuration(), 100);
            waitFor("a played picture", () -> view.width > 0);
            assertEquals(stream[5], view.width + "x" + view.height);
            player.destroy();
        }
    }

    @Test
    public void decodersAndRecordingsEndWhenReplacedOrStopped() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // A decoder thread built with zero arguments must run and finish without throwing; the
        // handler collects any uncaught error, and join ensures it has run before the check.
        Thread unmade = new FFmpegDecoderThread(1, 0, 0, 0);
        unmade.setUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        unmade.start();
        unmade.join();
        assertTrue(crashes.isEmpty());

        // video on from the camera before any frame size is known: nothing to snapshot or record yet
        command(0x8F46, 0);
        command(0x8F11, 2);
        assertTrue(sdk.isVideoOpened());
        // With no frame size known, snapshot and openRecord must both fail; because of the
        // short-circuit, openRecord is only called when snapshot has already returned false.
        assertFalse(sdk.snapshot() || sdk.openRecord());

        sdk.openVideo(0, new GLRGBView(context, null));
        sdk.onVideoInfoChange(1, 2);
        // The thread is taken before the state-2 command, so the test holds the decoder that the
        // command must end within 15 s.
        Thread decoder = sdkThread("videoDecoder");
        command(0x8F46, 2);
        decoder.join(15000);
        assertFalse(decoder.isAlive());

        assertTrue(sdk.openRecord());
        // The recorder thread is read right after openRecord, so the join below checks that
        // closeRecord ends that same thread.
        Thread recorder = sdkThread("recorder");
        sdk.closeRecord();
        recorder.join(15000);
        assertFalse(recorder.isAlive());
    }

    @Test
    public void theHardwareDecoderWaitsForAKeyFrameWithItsParameterSets() throws Exception {
        AtomicInteger decoded = new AtomicInteger();
        VTextureView texture = TestMedia.hardwareView(context, decoded);
        sdk.openVideo(0, texture);
        sdk.onVideoInfoChange(1, 2);
        // 0x65 is an H.264 NAL header of type 5, an IDR slice, sent here with no SPS or PPS before
        // it. The decoder must not stall on it and must still reach the hardware codec once the
        // real stream brings its parameter sets.
        byte[] bare = {0, 0, 0, 1, 0x65, (byte) 0x88, 0, 0};
        sdk.onData(96, 0, bare, bare.length);
        push(96, Camera.makeH264().subList(0, 5));
        waitFor("frames at the hardware decoder", () -> decoded.get() > 0);
    }
}
