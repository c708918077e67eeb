/*
 * Exercises UFOSDK's public API end to end against the camera process that the LiveCamera class
 * rule starts: login, live video with each kind of view, snapshots, local and TF-card recording,
 * audio, setting and other commands, fly control, and media files. connect() clears the camera's
 * printed lines and installs callbacks that collect frames and state events; disconnect() after
 * each test closes recording and audio and waits until the camera reports every link closed. Tests
 * check what went over the wire by counting the camera's "command …" lines, and check recorded
 * files with the external ffprobe tool.
 */
package alranix.ufo.sdk;

import static alranix.ufo.sdk.LiveCamera.runUntil;
import static alranix.ufo.sdk.LiveCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Message;
import android.view.View;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import alranix.ufo.sdk.stream.BitUtil;
import alranix.ufo.sdk.stream.FileUtils;
import alranix.ufo.sdk.view.GLBeautyRGBView;
import alranix.ufo.sdk.view.GLRGBView;
import alranix.ufo.sdk.view.GLSuperRGBView;
import alranix.ufo.sdk.view.GLSuperYUVView;
import alranix.ufo.sdk.view.GLYUVView;
import alranix.ufo.sdk.view.VTextureView;
import sun.misc.Unsafe;

/** UFOSDK's public calls as a caller uses them, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    @ClassRule
    public static final LiveCamera camera = new LiveCamera();
    private final UFOSDK sdk = UFOSDK.shareInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    /** What the SDK handed to onVideoData: pointer, frame bytes, width, height. */
    private final List<Object[]> frames = new CopyOnWriteArrayList<>();
    /**
     * Copies of the state-event messages, newest last, filled by the callback that connect()
     * installs.
     */
    private final List<Message> events = new CopyOnWriteArrayList<>();

    @After
    public void disconnect() throws Exception {
        sdk.closeRecord();
        sdk.closeAudio();
        // disconnect() returning true is taken as a sign there was a link to take down, and only
        // then does the test wait for the camera to report it closed.
        if (sdk.disconnect()) camera.awaitLinksClosed(sdk);
        sdk.setSDKCallback(null);
        sdk.setSDKStateEventCallback(null);
    }

    private void connect() throws InterruptedException {
        // Clearing the lines first makes every count in a test cover only that test's traffic.
        camera.lines.clear();
        sdk.setFileDirectory("FCar");
        sdk.setSDKCallback(new UFOSDK.UFOSDKCallback() {
            @Override public void connectStateChange(boolean connected) {
            }

            @Override public void onVideoData(long timestamp, byte[] data, int width, int height) {
                frames.add(new Object[]{timestamp, data, width, height});
            }
        });
        // Message.obtain(message) stores a copy, so later reuse of the original message cannot
        // change what the test sees.
        sdk.setSDKStateEventCallback(message -> events.add(Message.obtain(message)));
        assertTrue(sdk.connect(context));
        runUntil("the login", sdk::isConnected);
    }

    private void openVideo(int channel, View view) throws InterruptedException {
        frames.clear();
        assertTrue(sdk.openVideo(channel, view));
        // Video counts as open only when the SDK reports it and at least one frame has reached
        // onVideoData.
        runUntil("video", () -> sdk.isVideoOpened() && !frames.isEmpty());
    }

    private void closeVideo() throws InterruptedException {
        // The count is taken first, so the wait needs a new "0x0F11 index 1" line rather than one
        // left by an earlier close.
        int closed = camera.count("command 0x0F11 index 1");
        sdk.closeVideo();
        waitFor("video off", () -> camera.count("command 0x0F11 index 1") > closed && !sdk.isVideoOpened());
        Thread.sleep(300);
    }

    private static File folder(String dir) {
        File folder = new File(FileUtils.resolvePath("FCar") + dir);
        folder.mkdirs();
        // The folder is emptied so that file counts and newest-first checks see only this test's
        // files.
        for (File file : folder.listFiles()) file.delete();
        return folder;
    }

    private static String ffprobe(File file) throws Exception {
        // Prints one codec_type per stream, one per line; for example, a recording with sound
        // gives "video\naudio".
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0",
                file.getPath()).redirectErrorStream(true).start();
        String out = new String(probe.getInputStream().readAllBytes()).trim();
        probe.waitFor();
        return out;
    }

    @Test
    public void snapshotsOfRunningVideoAndOfTheCameraButtonAreListedNewestFirst() throws Exception {
        File images = folder(FileUtils.imageDir);
        connect();
        assertFalse(sdk.snapshot());
        openVideo(0, new GLRGBView(context, null));
        assertTrue(sdk.snapshot());
        // Waits for the file to have bytes, not just to exist, before moving on.
        waitFor("the first picture", () -> images.listFiles().length == 1 && images.listFiles()[0].length() > 0);
        // The pause of over a second comes before the button press; the check below expects the
        // later picture's name to compare greater and be listed first.
        Thread.sleep(1100);
        camera.send("snapshot");
        waitFor("the button's picture", () -> images.listFiles().length == 2);
        Thread.sleep(300);
        List<File> pictures = sdk.getPictureFiles();
        assertTrue(pictures.get(0).getName().compareTo(pictures.get(1).getName()) > 0);
        for (File picture : pictures) {
            byte[] data = Files.readAllBytes(picture.toPath());
            // Every picture must begin with the JPEG start-of-image marker, FF D8.
            assertTrue(data.length > 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8);
        }
    }

    @Test
    public void theCameraRecordButtonOpensAndClosesALocalRecording() throws Exception {
        File videos = folder(FileUtils.videoDir);
        connect();
        openVideo(0, new GLRGBView(context, null));
        // A typed "record on" event makes the camera press its record button; the SDK must respond
        // by opening a local recording.
        camera.send("record on");
        runUntil("a recording", sdk::isRecordOpened);
        Thread.sleep(1500);
        camera.send("record off");
        runUntil("the recording's end", () -> !sdk.isRecordOpened());
        Thread.sleep(500);
        // The recording holds one video stream and nothing else, since audio was never opened.
        assertEquals("video", ffprobe(sdk.getRecordFiles().get(0)));
        assertTrue(sdk.getRecordFiles().get(0).getParentFile().equals(videos));
    }

    @Test
    public void audioIsDecodedToThePlayerAndRecorded() throws Exception {
        List<Integer> writes = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> writes.add(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            folder(FileUtils.videoDir);
            connect();
            openVideo(0, new GLRGBView(context, null));
            assertTrue(sdk.openAudio());
            runUntil("sound", () -> sdk.isAudioOpened() && !writes.isEmpty());
            // The first block written to the AudioTrack must be exactly 4 * 160 bytes long.
            assertEquals(4 * 160, (int) writes.get(0));

            assertTrue(sdk.openRecord(25));
            Thread.sleep(2000);
            sdk.closeRecord();
            Thread.sleep(500);
            // With audio open during the recording, the file must carry two streams, video first
            // and then audio.
            assertEquals("video\naudio", ffprobe(sdk.getRecordFiles().get(0)));

            sdk.closeAudio();
            assertFalse(sdk.isAudioOpened());
            // Closing audio must send "0x0F12 index 1" exactly once; no further writes may reach
            // the AudioTrack in the next 300 ms.
            waitFor("audio off", () -> camera.count("command 0x0F12 index 1") == 1);
            int written = writes.size();
            Thread.sleep(300);
            assertEquals(written, writes.size());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void tfCardCommandsAndFilePlayback() throws Exception {
        connect();
        // Each TF-card call must return true; because of &&, a later call only runs if the earlier
        // ones succeeded.
        assertTrue(sdk.tfOpenRecord() && sdk.tfCloseRecord() && sdk.tfSnapshot());
        openVideo(0, new GLRGBView(context, null));
        closeVideo();
        assertFalse(sdk.isVideoOpened() || sdk.isAudioOpened());
        assertTrue(sdk.tfFileOpen("/DCIM/20260101120000.mp4"));
        // A second file open is refused while one is still open.
        assertFalse(sdk.tfFileOpen("/DCIM/20260101120500.mp4"));
        runUntil("file playback", () -> sdk.isVideoOpened() && sdk.isAudioOpened());
        sdk.tfFileClose();
        runUntil("the file closed", () -> !sdk.isVideoOpened() && !sdk.isAudioOpened());
        // Once the first file is closed, opening another succeeds again.
        assertTrue(sdk.tfFileOpen("/DCIM/20260101120500.mp4"));
        // Two "0x0F46 index 0" lines are expected, one per accepted open; the refused open must
        // send nothing, and only the first path appears as content.
        waitFor("the commands", () -> camera.count("command 0x0F46 index 0") == 2);
        assertEquals(1, camera.count("command 0x0F14 index 0"));
        assertEquals(1, camera.count("command 0x0F14 index 1"));
        assertEquals(1, camera.count("command 0x0F15"));
        assertEquals(1, camera.count("command 0x0F46 index 0 content \"/DCIM/20260101120000.mp4\""));
        assertEquals(1, camera.count("command 0x0F46 index 1"));
        sdk.tfFileClose();
    }

    @Test
    public void cameraSettingsAndOtherCommandsWithTheirStateEvents() throws Exception {
        connect();
        // SSID rules seen here: empty fails, 33 characters fails, 32 characters passes, and a
        // short name with non-ASCII letters fails.
        assertFalse(sdk.setWIFISSID(""));
        assertFalse(sdk.setWIFISSID("BOYOCAM-0123456789-0123456789-012"));
        assertFalse(sdk.setWIFISSID("BOYOCAM-\u00e9t\u00e9"));
        assertTrue(sdk.setWIFISSID("BOYOCAM-0123456789-0123456789-01"));
        // videoFlip is refused before any video is open.
        assertFalse(sdk.videoFlip());
        openVideo(3, new GLRGBView(context, null));
        assertTrue(sdk.videoFlip());
        assertTrue(sdk.otherCmdSend(0x0F60, 2, null));
        assertTrue(sdk.otherCmdSend(0x0F61, 1, "hello".getBytes()));
        // Codes are compared as shorts on both sides, so 0x8F61 matches whether what holds it
        // sign-extended or not.
        runUntil("the state events", () -> events.stream().anyMatch(m -> (short) m.what == (short) 0x8F61 && m.arg1 == 1)
                && events.stream().anyMatch(m -> (short) m.what == (short) 0x8F60 && m.arg1 == 2));
        assertEquals(1, camera.count("command 0x0F30 index 0 content \"BOYOCAM-0123456789-0123456789-01\""));
        // Only one 0x0F30 line appears, so the refused SSIDs never reached the camera.
        assertEquals(1, camera.count("command 0x0F30"));
        assertEquals(1, camera.count("command 0x0F22 index 1"));
        assertEquals(1, camera.count("command 0x0F60 index 2"));
        assertEquals(1, camera.count("command 0x0F61 index 1 content \"hello\""));
    }

    @Test
    public void flyControlReachesTheCameraUntilClosed() throws Exception {
        // This test never calls connect(): fly control must work without a login. The lines are
        // cleared here because connect() is not there to do it.
        camera.lines.clear();
        assertTrue(sdk.openFlyCtrl());
        assertTrue(sdk.sendFlyCtrlData(new byte[]{0x66, 0x01, (byte) 0x80, 0x7F}));
        // The camera prints the datagram's bytes as uppercase hex, so 66 01 80 7F appears as
        // 6601807F.
        waitFor("the datagram", () -> camera.count("fly control 6601807F") == 1);
        sdk.closeFlyCtrl();
        // After closeFlyCtrl, sends are refused.
        assertFalse(sdk.sendFlyCtrlData(new byte[]{0x66}));
    }

    @Test
    public void mediaFilesAreListedDeletedAndNamed() throws Exception {
        sdk.setFileDirectory("FCar");
        File videos = folder(FileUtils.videoDir);
        for (int i = 0; i < 3; i++) {
            File file = new File(videos, "clip" + i + (i == 1 ? ".avi" : ".mp4"));
            Files.write(file.toPath(), new byte[]{1});
            // The files' times are one second apart, so clip2 is newest; the list must follow time
            // order, newest first, include .avi and .mp4, and leave out notes.txt.
            file.setLastModified(1_700_000_000_000L + i * 1000L);
        }
        Files.write(new File(videos, "notes.txt").toPath(), new byte[]{1});
        List<File> records = sdk.getRecordFiles();
        assertEquals(List.of("clip2.mp4", "clip1.avi", "clip0.mp4"), records.stream().map(File::getName).toList());

        // An empty list counts as failure.
        assertFalse(sdk.deleteFilesArray(List.of()));
        assertTrue(sdk.deleteFilesArray(records.subList(0, 2)));
        assertFalse(records.get(0).exists() || records.get(1).exists());
        assertTrue(records.get(2).exists());

        assertEquals(new File(videos, "new.mp4").getPath(), sdk.createMediaFileName("new.mp4"));
        File folder = new File(FileUtils.resolvePath("FCar"));
        // deleteFile removes a whole directory together with its contents.
        assertTrue(sdk.deleteFile(folder));
        assertFalse(folder.exists());
    }

    @Test
    public void videoComesOverTheLinkWhenNotFromUdp() throws Exception {
        // The setting lives on the singleton, so finally puts UDP back for the tests that follow.
        sdk.setVideoFromUDP(false);
        try {
            connect();
            openVideo(0, new GLRGBView(context, null));
            assertEquals("1280x720", frames.get(0)[2] + "x" + frames.get(0)[3]);
            // No "viewer at" line means the video never went over UDP.
            assertEquals(0, camera.count("viewer at"));
        } finally {
            sdk.setVideoFromUDP(true);
        }
    }

    @Test
    public void aLeftOutVideoPacketIsAskedForAgain() throws Exception {
        connect();
        openVideo(0, new GLRGBView(context, null));
        Thread.sleep(500);
        int asked = camera.count("command 0x0F41");
        // "skip" makes the camera drop one video packet; the SDK must then send a 0x0F41 request
        // beyond those counted before.
        camera.send("skip");
        waitFor("the skipped packet", () -> camera.count("skipped video packet") == 1);
        runUntil("the resend request", () -> camera.count("command 0x0F41") > asked);

        // a camera whose login reply flags an HD stream is asked with the HD command
        byte[] hd = BitUtil.buildPacket((short) 0x8F10, (byte) 4, new byte[]{0, 1, 0, 0});
        // The login reply is fed straight into onData as kind 100, and didLostVideoData is then
        // called by hand rather than waiting for a real gap.
        sdk.onData(100, 0, hd, hd.length);
        sdk.didLostVideoData();
        waitFor("the HD resend request", () -> camera.count("command 0x0F72") == 1);
    }

    /** The first three bytes of the decoded picture in native memory. */
    private int[] decodedPixel() throws Exception {
        // Unsafe's theUnsafe singleton is read by reflection so the test can read native memory at
        // the pointer the SDK passed to onVideoData.
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Unsafe unsafe = (Unsafe) field.get(null);
        // The newest frame's pointer is used, taken from the first element collected by the
        // callback.
        long pointer = (Long) frames.get(frames.size() - 1)[0];
        return new int[]{unsafe.getByte(pointer) & 0xFF, unsafe.getByte(pointer + 1) & 0xFF, unsafe.getByte(pointer + 2) & 0xFF};
    }

    @Test
    public void eachVideoViewGetsTheDecoderItNeeds() throws Exception {
        connect();
        // the JPEG channel's picture starts with its background, RGB (30, 60, 90)
        openVideo(3, new GLBeautyRGBView(context, null));
        // The beauty RGB view gets RGB output: the first pixel must be within 8 of (30, 60, 90) in
        // each channel.
        int[] rgb = decodedPixel();
        assertTrue(Math.abs(rgb[0] - 30) < 8 && Math.abs(rgb[1] - 60) < 8 && Math.abs(rgb[2] - 90) < 8);
        closeVideo();

        openVideo(3, new GLYUVView(context, null));
        int[] luma = decodedPixel();
        // The YUV view gets planar YUV, so the first three bytes are luma. BT.601 gives 0.299*30 +
        // 0.587*60 + 0.114*90 ≈ 54, or about 63 in limited range; the window 40 to 75 covers both,
        // and neighbouring pixels must be within 3.
        assertTrue(luma[0] > 40 && luma[0] < 75 && Math.abs(luma[0] - luma[1]) < 3 && Math.abs(luma[0] - luma[2]) < 3);
        closeVideo();

        for (View view : new View[]{new GLSuperRGBView(context, null), new GLSuperYUVView(context, null)}) {
            openVideo(3, view);
            Object[] frame = frames.get(0);
            byte[] data = (byte[]) frame[1];
            assertEquals(0L, frame[0]);
            // The Super views receive the undecoded JPEG bytes with a zero pointer and the
            // stream's 640x480 size.
            assertTrue(data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 && "640x480".equals(frame[2] + "x" + frame[3]));
            closeVideo();
        }

        AtomicInteger decoded = new AtomicInteger();
        VTextureView texture = TestMedia.hardwareView(context, decoded);
        frames.clear();
        assertTrue(sdk.openVideo(0, texture));
        runUntil("frames at the hardware decoder", () -> decoded.get() > 5);
        // Frames on the hardware path go to the MediaCodec only, so onVideoData must receive none.
        assertTrue(frames.isEmpty());
        closeVideo();
    }
}
